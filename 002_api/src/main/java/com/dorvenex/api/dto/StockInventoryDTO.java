/*
 * Packs one inventory record with its product, store, user and attribute details into a single
 * flat transfer object, and Lombok generates its accessors, equals, hashCode, toString and both
 * constructors.
 */
package com.dorvenex.api.dto;

import com.dorvenex.api.entity.Brand;
import com.dorvenex.api.entity.ProductAttribute;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * The all-args constructor takes every field in declaration order, so moving, adding or removing a
 * field changes its parameter list for every caller.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class StockInventoryDTO {
    private Long inventoryId;
    private int quantityOnHand;
    private int quantitySold;
    private int notifyStockQty;
    private boolean notify;
    private boolean sku;
    private Date lastUpdated;
    //Product
    private Long productId;
    private String productCode;
    private String barCode;
    private String productName;
    private String productDescription;
    private String productSKU;
    private Brand brand;
    // Store
    private Integer storeKeyId;
    private String storeUniqueName;
    private String storeDisplayName;
    private String storeImageURL;
    //User Details
    private Long pUserKeyId;
    private String username;
    private String firstName;
    private String userImageURL;
    private String email;
    //Attribute Details
    private Long attributeId;
    private ProductAttribute productAttribute;
}
