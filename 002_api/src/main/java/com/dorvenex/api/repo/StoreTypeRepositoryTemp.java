/*
 * Spring Data JPA repository with Integer keys for StoreTypeTemp rows, listed per Import or found
 * by type within one import.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Import;
import com.dorvenex.api.entity.StoreTypeTemp;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for store types held per import.
 */
public interface StoreTypeRepositoryTemp extends JpaRepository<StoreTypeTemp, Integer> {

    List<StoreTypeTemp> findByAnImport(Import anImport);

    /**
     * Unlike the organization lookup, the type here is compared case-sensitively.
     */
    Optional<StoreTypeTemp> findByAnImportAndType(Import anImport, String type);
}
