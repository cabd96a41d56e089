/*
 * Holds a product's id, sku, quantity, prices, and promotion and discount amounts; Lombok
 * generates accessors, equality and both constructors.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProductSelectionDto {
    private Long productId;
    private String sku;    
    /**
     * Primitive int, so an unset quantity reads as 0 rather than null.
     */
    private int quantity;    
    private BigDecimal sellingPrice;
    private BigDecimal totalPrice;
    private Integer  promotionId;
    private BigDecimal promotionAmount;     
    private BigDecimal promotionPercentage;
    private BigDecimal promoAmount; 
    private BigDecimal discountAmount;
}
