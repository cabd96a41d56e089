package com.dorvenex.api.repo;

import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.ProductAttribute;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.entity.StockInventory;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Stock level per product and store.
 */
public interface StockInventoryRepository extends JpaRepository<StockInventory, Long> {

    /**
     * All stock rows of the product in the store (one per variant); empty when none exists.
     */
    List<StockInventory> findByProductAndStore(Products product, OrganizationStore store);

    List<StockInventory> findByProduct(Products product);

    Optional<StockInventory> findByProductAttribute(ProductAttribute productAttribute);
}
