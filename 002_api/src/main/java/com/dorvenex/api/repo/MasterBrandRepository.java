/*
 * Spring Data repository for MasterBrand with Integer ids, supporting CRUD and Specification-based
 * filtering.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.MasterBrand;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface MasterBrandRepository extends JpaRepository<MasterBrand, Integer> , JpaSpecificationExecutor<MasterBrand> {

}
