/*
 * Spring Data JPA repository with Integer keys; both of its finders are scoped to one
 * organization.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.StoreType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for the store types of organizations.
 */
public interface StoreTypeRepository extends JpaRepository<StoreType, Integer> {

    /**
     * The type is compared without regard to letter case; more than one match makes this Optional
     * lookup throw.
     */
    Optional<StoreType> findByOrganizationAndTypeIgnoreCase(Organization organization, String type);

    List<StoreType> findByOrganization(Organization organization);
}
