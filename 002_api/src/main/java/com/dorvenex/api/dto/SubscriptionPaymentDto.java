/*
 * Carries one payment against an organization subscription (date, mode, currency key, amount and
 * transaction id) with Lombok-generated accessors.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class SubscriptionPaymentDto {
    private int paymentKeyId;
    private Date paymentDate;
    private String paymentMode;
    private long organizationSubscriptionKeyId;
    private int currencyKeyID;

    private BigDecimal amount;
    private String paymentTxnId;
}
