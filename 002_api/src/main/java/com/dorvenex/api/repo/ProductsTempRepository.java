/*
 * Spring Data JPA repository for ProductsTemp rows of an Import, fetched all together or by
 * product code within that import.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Import;
import com.dorvenex.api.entity.ProductsTemp;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProductsTempRepository extends JpaRepository<ProductsTemp, Long> {

    Optional<ProductsTemp> findByAnImportAndProductCode(Import anImport, String productCode);

    List<ProductsTemp> findByAnImport(Import anImport);
}
