/*
 * Composite key pairing an order id with a product id; Lombok's equals and hashCode cover both
 * fields.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Embeddable
@AllArgsConstructor
@NoArgsConstructor
public class OrderProductsKeyId implements Serializable {

	private Long orderKeyId;

	private Long productKeyId;
}
