/*
 * Holds one store's display name, order count and sales total, with Lombok-made accessors,
 * equality and constructors.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class TopStoreDto {
	private Integer storeKeyId;
	private String storeDisplayName;
	private Long totalOrders;
	private Double totalSales;
}
