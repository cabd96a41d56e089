/*
 * Carries one order's summary for a list view: its header values, four numbered tax name/value
 * slots, coupon details and its product lines. Lombok generates the accessors, equality, toString
 * and both constructors.
 */
package com.dorvenex.api.dto;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrderListDTO {
    private Long orderKeyId;
    private String orderNo;
    private Date orderDate;
    private String billValue;
    private String consumerName;
    private String taxableAmount;
    /**
     * Tax slots pair by number, so each display name labels the value with the same digit.
     */
    private String tax1DisplayName;
    private String tax1Value;
    private String tax2DisplayName;
    private String tax2Value;
    private String tax3DisplayName;
    private String tax3Value;
    private String tax4DisplayName;
    private String tax4Value;
    private Boolean isCouponApplied;
    private String couponName;
    private String couponOffAmount;
    private String couponOffPercentage;
    private String couponOffer;
    private String cusUniqueId;
    private List<OrderProductDTO> Product;

}
