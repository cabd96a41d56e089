/*
 * Holds an order's number, payment type and mode, total amount as a BigDecimal and a transaction
 * id.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrderDetailsDto {
	private String orderNo;
	private String paymentType;
	private String paymentMode;
	private BigDecimal totalAmount;
	private Long transactionId;
}
