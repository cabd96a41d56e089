/*
 * Carries an order-creation request: the target store, the selected products, an optional coupon
 * and the amounts, as a Lombok bean.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-arguments constructor takes its values in the order the fields are declared.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class OrderCreationRequestDto {

	private Long orderKeyId;
    private Long storeId;
	private List<ProductSelectionDto> product;
	private Long couponId;
	private BigDecimal couponAmount;
	private BigDecimal totalAmount;
	
}
