/*
 * Holds one organization's order count and sales total, with Lombok-made accessors, equality and
 * constructors.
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
public class TopOrganizationDto {
	/**
	 * The all-args constructor takes the fields in this declared order.
	 */
	private Integer organizationKeyId;
	private String organizationName;
	private Long totalOrders;
	private Double totalSales;
}
