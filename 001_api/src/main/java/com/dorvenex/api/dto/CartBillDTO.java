/*
 * Plain data holder for a cart bill, with a taxable amount, four named tax slots, coupon details
 * and totals; Lombok generates its accessors.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-arguments constructor takes fields in declaration order, so reordering fields changes
 * its parameter list.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CartBillDTO {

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
   * A boxed Boolean, so it can be null as well as true or false.
   */
  private Boolean isCouponApplied;

  private String couponName;

  private BigDecimal couponOffAmount;

  private BigDecimal couponOffPercentage;

  private BigDecimal couponOffer;

  private BigDecimal payAmount;
}
