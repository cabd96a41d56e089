/*
 * Offers only the inherited CRUD and paging operations for TaxClass, keyed by an Integer id.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.TaxClass;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TaxClassRepository extends JpaRepository<TaxClass, Integer>{

}
