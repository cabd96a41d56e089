/*
 * Carries one stock order line as plain data, with Lombok generating accessors, equality and both
 * constructors.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class StockOrderItemDTO {
    private Long orderItemId;
    private Long productId;
    private Long attributeId;
    private int quantityOrdered;
    private BigDecimal unitPrice;
    /**
     * Stored as given; nothing here derives it from unitPrice and quantityOrdered.
     */
    private BigDecimal subtotal;

}
