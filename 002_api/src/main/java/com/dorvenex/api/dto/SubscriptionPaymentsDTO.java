/*
 * Pairs a payment's date, mode and amount with a subscription key and period count, offering empty
 * and all-field constructors.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SubscriptionPaymentsDTO {

    private Date paymentDate;
    private String paymentMode;
    /**
     * Boxed, so it may be null, while periods defaults to 0.
     */
    private Long subscriptionKeyId;
    private int periods;
    private BigDecimal amount;
}
