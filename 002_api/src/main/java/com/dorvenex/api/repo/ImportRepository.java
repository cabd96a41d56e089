/*
 * Spring Data repository for Import with Integer ids, adding Specification-based filtering to the
 * inherited CRUD.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Import;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ImportRepository extends JpaRepository<Import, Integer>, JpaSpecificationExecutor<Import> {
}
