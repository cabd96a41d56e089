/*
 * Carries a payment method name and its count, stored as a string.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PaymentDetailsDTO {
	private String paymentMethodName;
	private String numberCount;
}
