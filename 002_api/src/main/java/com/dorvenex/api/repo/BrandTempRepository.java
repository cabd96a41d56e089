/*
 * Repository for BrandTemp rows, each tied to an Import; lookups match one name within one import
 * or list all the rows of an import.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.BrandTemp;
import com.dorvenex.api.entity.Import;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BrandTempRepository extends JpaRepository<BrandTemp, Integer> {


    Optional<BrandTemp> findByNameAndAnImport(String name, Import anImport);
    List<BrandTemp> findByAnImport(Import anImport);

}
