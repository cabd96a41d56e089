package com.dorvenex.api.repo;

import com.dorvenex.api.entity.OrderNumber;
import com.dorvenex.api.entity.Organization;

import java.util.Optional;

import jakarta.persistence.LockModeType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;

/**
 * Keyed by String; one row is expected per organization.
 */
public interface OrderNumberRepository extends JpaRepository<OrderNumber, String> {
    /**
     * Returns null when the organization has no row; more than one row throws.
     */
    OrderNumber findByOrganization(Organization organization);

    /**
     * The counter row, locked for writing until the caller's transaction ends, so that two orders
     * do not take the same number.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    Optional<OrderNumber> findByOrderNo(String orderNo);
}
