/*
 * Spring Data repository for MasterCategory with Integer ids, supporting CRUD and
 * Specification-based filtering of categories.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.MasterCategory;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface MasterCategoryRepository extends JpaRepository<MasterCategory, Integer> , JpaSpecificationExecutor<MasterCategory> {

}
