/*
 * Describes one order line by product and attribute ids, name, code, SKU, quantity, unit price and
 * subtotal; orderItemId and quantityOrdered are primitives defaulting to 0.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ListStockOrderItemDTO {
    private long orderItemId;
    private Long productId;
    private String productName;
    private String productCode;
    private Long attributeId;
    private String sku;
    private int quantityOrdered;
    private BigDecimal unitPrice;
    private BigDecimal subtotal;
}
