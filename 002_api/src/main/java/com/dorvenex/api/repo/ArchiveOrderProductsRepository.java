/*
 * Spring Data repository for ArchiveOrderProducts with Long ids, offering only the inherited CRUD
 * methods.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.ArchiveOrderProducts;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ArchiveOrderProductsRepository extends JpaRepository<ArchiveOrderProducts, Long> {

}
