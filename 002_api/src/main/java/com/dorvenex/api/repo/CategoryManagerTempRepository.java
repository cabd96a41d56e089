/*
 * Repository for CategoryManagerTemp rows belonging to an Import, found either by name within one
 * import or listed for a whole import.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.CategoryManagerTemp;
import com.dorvenex.api.entity.Import;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CategoryManagerTempRepository extends JpaRepository<CategoryManagerTemp, Integer> {
    Optional<CategoryManagerTemp> findByNameAndAnImport(String name, Import anImport);

    List<CategoryManagerTemp> findByAnImport(Import anImport);
}
