/*
 * Looks up a Weight row by its name, either exactly or case-insensitively, or by its unit
 * case-insensitively, using native SQL on the weight table.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Weight;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface WeightRepo extends JpaRepository<Weight, Integer> {

    /**
     * Compares the name exactly as given, with no lowering of either side.
     */
    @Query(value = "SELECT * FROM weight WHERE name = :name", nativeQuery = true)
    Optional<Weight> findByName(@Param("name") String name);
    
    /**
     * Lowers both sides, so 'KG' and 'kg' match. If several rows then match, an Optional result
     * cannot hold them and Spring Data throws.
     */
    @Query(value = "SELECT * FROM weight WHERE LOWER(name) = LOWER(:name)", nativeQuery = true)
    Optional<Weight> findByNameIgnoreCase(@Param("name") String name);

    /**
     * Same case-insensitive test applied to the unit column.
     */
    @Query(value = "SELECT * FROM weight WHERE LOWER(unit) = LOWER(:unit)", nativeQuery = true)
    Optional<Weight> findByUnitIgnoreCase(@Param("unit") String unit);
}
