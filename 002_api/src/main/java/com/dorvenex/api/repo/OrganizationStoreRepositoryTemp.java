/*
 * Spring Data JPA repository for OrganizationStoreTemp rows tied to an Import, fetching all rows
 * of one import or its single row with a given store name.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Import;
import com.dorvenex.api.entity.OrganizationStoreTemp;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrganizationStoreRepositoryTemp extends JpaRepository<OrganizationStoreTemp, Integer> {

	List<OrganizationStoreTemp> findByAnImport(Import imp);

	Optional<OrganizationStoreTemp> findByAnImportAndStoreUniqueName(Import imp, String storeUniqueName);
}
