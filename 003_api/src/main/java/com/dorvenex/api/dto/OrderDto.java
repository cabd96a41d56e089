/*
 * Holds one order line's store, product, price, discount, payment and coupon values; Lombok adds
 * accessors, equality and a constructor taking every field in declared order.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class OrderDto {

    private String storeName;
    private String orderNo;
    private String boughtOn;
    private String productDescription;
    private String category1;
    private String category2;
    private String category3;
    /**
     * Declared 3, 1, 2, so the all-args constructor takes these display names in that order.
     */
    private String displayNameCategory3;
    private String displayNameCategory1;
    private String displayNameCategory2;
    private Long productKeyId;
    private Integer storeKeyId;
    private BigDecimal actualPrice;
    private BigDecimal sellingPrice;
    private BigDecimal totalAmount;
    private int quantity;
    private String image;

    private BigDecimal discountPercentage;
    private BigDecimal discountAmount;

    private String paymentType;

    private String couponName;
    private BigDecimal couponOffPercentage;
    private BigDecimal couponOffAmount;
    private BigDecimal couponOffer;

    /**
     * Leaves every reference field null and quantity zero.
     */
    public OrderDto() {
    }
}
