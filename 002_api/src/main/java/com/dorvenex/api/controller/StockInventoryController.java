/*
 * Maps REST calls under /api/stock-inventory onto StockInventoryService. One POST accepts a batch
 * of inventory records, and the GETs look up inventory, product attributes, products, stores and
 * platform users by ids taken from the path. Every handler returns the service result unchanged
 * with HTTP 200.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.OrganizationStoreDropDown;
import com.dorvenex.api.dto.ProductStockDTo;
import com.dorvenex.api.dto.StockInventoryDTO;
import com.dorvenex.api.entity.ProductAttribute;
import com.dorvenex.api.service.StockInventoryService;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/stock-inventory")
@AllArgsConstructor
public class StockInventoryController {

    /**
     * Set by the Lombok-generated constructor and is the only dependency of each handler.
     */
    private final StockInventoryService stockInventoryService;

    @PostMapping
    public ResponseEntity<String> createStockInventory(@RequestBody List<StockInventoryDTO> stockInventoryDTOS) {
        // The whole list goes to the service in one call, and the reply is its message text with
        // status 200, not 201.
        String message = stockInventoryService.createStockInventory(stockInventoryDTOS);
        return ResponseEntity.ok(message);
    }

    @GetMapping("/{id}")
    public ResponseEntity<List<StockInventoryDTO>> getStockInventory(@PathVariable Long id) {
        // id must parse as a Long; a non-numeric path segment is rejected by Spring with 400.
        List<StockInventoryDTO> stockInventoryList = stockInventoryService.getStockInventory(id);
        return ResponseEntity.ok(stockInventoryList);
    }

    @GetMapping("/{id}/store/{storeKeyId}")
    public ResponseEntity<List<StockInventoryDTO>> getStockInventoryByStore(@PathVariable Long id, @PathVariable Integer storeKeyId) {
        // Combines a Long id and an Integer store key from two path segments, and both must parse
        // or the request fails binding.
        List<StockInventoryDTO> stockInventoryList = stockInventoryService.getStockInventorybyStore(id, storeKeyId);
        return ResponseEntity.ok(stockInventoryList);
    }

    @GetMapping("/products/{id}/attributes")
    public ResponseEntity<List<ProductAttribute>> getProductAttributes(@PathVariable Long id) {
        // Returns entity objects directly, so their fields are serialized as they stand.
        List<ProductAttribute> productAttributes = stockInventoryService.getProductAttribute(id);
        return ResponseEntity.ok(productAttributes);
    }

    @GetMapping("/product/{id}")
    public ResponseEntity<List<ProductStockDTo>> getProducts(@PathVariable Long id) {
        // The id here is passed as given; this handler does not check whether it names a product.
        List<ProductStockDTo> products = stockInventoryService.getProduct(id);
        return ResponseEntity.ok(products);
    }

    @GetMapping("/organization-stores/{productId}")
    public ResponseEntity<List<OrganizationStoreDropDown>> getOrganizationStores(@PathVariable Long productId) {
        // The store list is looked up by the product id from the path.
        List<OrganizationStoreDropDown> stores = stockInventoryService.getOrganizationStore(productId);
        return ResponseEntity.ok(stores);
    }

    @GetMapping("/platform-users")
    public ResponseEntity<List<Map<String, Object>>> getPlatformUsers() {
        // Each map is serialized as a JSON object whose keys are the map's String keys.
        List<Map<String, Object>> platformUsers = stockInventoryService.getPlatformUser();
        return ResponseEntity.ok(platformUsers);
    }
}
