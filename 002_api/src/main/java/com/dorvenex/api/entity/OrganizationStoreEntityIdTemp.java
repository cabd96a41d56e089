/*
 * An embeddable pair of store key and product id, with equals and hashCode generated over both
 * fields.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Embeddable
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class OrganizationStoreEntityIdTemp {

	@Column(name = "store_key_id")
	private Integer storeKeyId;

	@Column(name = "product_id")
	private Long productId;

}
