/*
 * Holds one order's bill: a taxable amount, four named tax slots, coupon details and payment.
 * Lombok generates its accessors and both constructors.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrderBillDTO {
    private BigDecimal taxableAmount;
    private String tax1DisplayName;
    private BigDecimal tax1Value;
    private String tax2DisplayName;
    private BigDecimal tax2Value;
    private String tax3DisplayName;
    private BigDecimal tax3Value;
    private String tax4DisplayName;
    private BigDecimal tax4Value;
    private BigDecimal bill;
    /**
     * Boxed, so it can be null when unset.
     */
    private Boolean isCouponApplied;
    private String couponName;
    private BigDecimal couponOffAmount;
    private BigDecimal couponOffPercentage;
    private BigDecimal couponOffer;
    private String paymentType;
    private BigDecimal payAmount;
}
