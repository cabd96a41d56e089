/*
 * Provides only the inherited CRUD and paging operations for ProductVideo, keyed by a Long id.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.ProductVideo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductVideoRepository extends JpaRepository<ProductVideo, Long> {
}
