package com.dorvenex.api.repo;

import com.dorvenex.api.entity.OrderNumber;
import com.dorvenex.api.entity.Organization;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Keyed by String; one row is expected per organization.
 */
public interface OrderNumberRepository extends JpaRepository<OrderNumber, String> {
    /**
     * Returns null when the organization has no row; more than one row throws.
     */
    OrderNumber findByOrganization(Organization organization);
}
