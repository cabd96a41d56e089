/*
 * Spring Data JPA repository for ProductAttribute rows with Long keys, with one derived finder for
 * every attribute of a product.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.ProductAttribute;
import com.dorvenex.api.entity.Products;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProductAttributeRepository extends JpaRepository<ProductAttribute, Long> {

    List<ProductAttribute> findByProduct(Products product);
}
