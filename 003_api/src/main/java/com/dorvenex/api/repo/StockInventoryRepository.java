package com.dorvenex.api.repo;

import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.entity.StockInventory;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Stock level per product and store.
 */
public interface StockInventoryRepository extends JpaRepository<StockInventory, Long> {

    /**
     * Returns null when no stock row exists; more than one row for the pair throws.
     */
    StockInventory findByProductAndStore(Products product, OrganizationStore store);
}
