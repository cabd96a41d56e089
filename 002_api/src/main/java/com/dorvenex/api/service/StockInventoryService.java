/*
 * Declares stock inventory operations: a batch create from a list of StockInventoryDTO that
 * returns a message String, reads keyed by a Long id with an optional store key, and lookups of
 * product attributes, products, stores and platform users.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.OrganizationStoreDropDown;
import com.dorvenex.api.dto.ProductStockDTo;
import com.dorvenex.api.dto.StockInventoryDTO;
import com.dorvenex.api.entity.ProductAttribute;

import java.util.List;
import java.util.Map;

public interface StockInventoryService {

    String createStockInventory(List<StockInventoryDTO> stockInventoryDTOS);

    List<StockInventoryDTO> getStockInventory(Long id);

    List<StockInventoryDTO> getStockInventorybyStore(Long id, Integer storeKeyId);

    List<ProductAttribute> getProductAttribute(long id);

    List<ProductStockDTo> getProduct(Long id);

    List<OrganizationStoreDropDown> getOrganizationStore(Long id);

    List<Map<String, Object>> getPlatformUser();
}
