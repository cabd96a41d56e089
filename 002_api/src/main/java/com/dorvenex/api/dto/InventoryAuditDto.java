/*
 * Holds one inventory record's product, store, stock counts and update time as a Lombok bean.
 */
package com.dorvenex.api.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class InventoryAuditDto {
    private Long inventoryId;
    private String productName;
    /**
     * The counts are primitive ints, so an unset value reads as 0, not null.
     */
    private int quantityOnHand;
    private int quantitySold;
    private Date lastUpdated;
    private String storeName;
}
