/*
 * Identifies a product by its key id, code, name, SKU and bar code, all nullable.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProductStockDTo {
    private Long productKeyId;
    private String productCode;
    private String productName;
    private String sku;
    private String barCode;
}
