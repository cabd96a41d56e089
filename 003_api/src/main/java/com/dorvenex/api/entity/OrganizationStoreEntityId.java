/*
 * Embedded composite key for the store-product table. @Data gives it the value-based equals and
 * hashCode that a JPA identifier needs.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable @Data @AllArgsConstructor
@NoArgsConstructor
public class OrganizationStoreEntityId
{

  @Column(name = "store_key_id") private Integer storeKeyId;

  @Column(name = "product_id") private Long productId;
}
