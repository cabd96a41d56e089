/*
 * Spring Data repository for ImportType with Integer ids, offering only inherited CRUD.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.ImportType;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ImportTypeRepository extends JpaRepository<ImportType, Integer> {


}
