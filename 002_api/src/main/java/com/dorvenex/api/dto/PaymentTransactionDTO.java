/*
 * Flattens one payment transaction, with its order, user, store and organization details, into a
 * single Lombok data object. The all-args constructor takes the values in field declaration order.
 */
package com.dorvenex.api.dto;

import com.dorvenex.api.entity.Organization;

import java.time.LocalDateTime;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PaymentTransactionDTO {
	private Long transactionId;
	private Long orderKeyId;
	private String orderNo;
	private Date orderDate;
	private Integer userKeyId;
	private String mobileNumber;
	private String userUniqueId;
	private String userName;
	private Integer storeKeyId;
	private String storeUniqueName;
	private String storeUniqueId;
	private Integer organizationKeyId;
	private String organizationName;
	private String orgUniqueId;
	private String displayName;
	private Organization organization;
	private String methodType;
	private String amount;
	private String status;
	private String paymentId;
	private String orderPaymentId;
	private LocalDateTime transactionDate;
	private LocalDateTime createdAt;
	private LocalDateTime updatedAt;
}
