/*
 * Holds a payment method with its Long count and a total amount kept as a string.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PaymentMethodDTO {
	private String paymentMethod;
	private Long paymentCount;
	private String totalAmount;
}
