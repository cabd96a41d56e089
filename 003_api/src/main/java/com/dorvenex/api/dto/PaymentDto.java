/*
 * Holds a payment type and cart key id alongside a status and message, with Lombok-generated
 * accessors.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PaymentDto {
	private String paymentType;
	private Integer cartKeyId;
	private int status;
	private String message;
}
