/*
 * Bundles the MOQ product list and the inventory audit list into one response; both stay null
 * after the no-args constructor.
 */
package com.dorvenex.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CombinedInventoryAndMOQResponseDto {
    private List<MOQProductDto> moqProducts;
    private List<InventoryAuditDto> inventoryAudits; 

}
