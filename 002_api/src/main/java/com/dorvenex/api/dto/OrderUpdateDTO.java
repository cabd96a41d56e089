/*
 * Holds the new quantity, price and discounts for one order item, with Lombok accessors and an
 * all-fields constructor that takes the fields in declaration order.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrderUpdateDTO {
    private Long productKeyId;           // identifies which item
    private Integer quantity;
    private BigDecimal sellingPrice;
    private BigDecimal discountPercentage;
    private BigDecimal discountAmount;
}
