/*
 * Plain Spring Data JPA CRUD for ProductImage rows, keyed by Long.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.ProductImage;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProductImageRepository extends JpaRepository<ProductImage, Long> {
}
