/*
 * Spring Data repository for Brand rows scoped by Organization, with Specification-based filtering
 * on top of the derived finders.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Brand;
import com.dorvenex.api.entity.Organization;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface BrandRepository extends JpaRepository<Brand, Integer>,JpaSpecificationExecutor<Brand> {

List<Brand> findByOrganization(Organization organization);
/**
 * Returns true when another brand in the same organization already has this name; excluding
 * brandId lets an update keep its own name.
 */
boolean existsByNameAndOrganizationAndBrandIdNot(String name, Organization organization, int brandId);

    Optional<Brand> findByOrganizationAndName(Organization organization, String name);

    /**
     * Case-insensitive variant, so names that differ only in letter case match each other.
     */
    Optional<Brand> findByOrganizationAndNameIgnoreCase(Organization organization, String name);
}
