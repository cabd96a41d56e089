/*
 * Holds a product's id, name, total quantity, selling price as a BigDecimal and image URL.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProductNewDto {
    private Long productId;
    private String productName;
    private Integer totalQuantity;
    private BigDecimal sellingPrice;
    private String imageUrl;
}
