package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Products;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Product CRUD plus barcode lookup.
 */
public interface ProductsRepository extends JpaRepository<Products, Long> {

    /**
     * Returns null when no product has this barcode. If several match, Spring Data throws.
     */
    Products findByBarCode(String barCode);
}
