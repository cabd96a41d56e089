/*
 * Spring Data JPA repository for SubscriptionPayment rows with Integer keys. It combines a derived
 * latest-payment lookup, JPQL aggregates and native SQL sums over date windows.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.SubscriptionPayment;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Repository for subscription payments and their sums over time.
 */
public interface SubscriptionPaymentRepository extends JpaRepository<SubscriptionPayment, Integer> {

    /**
     * Sorts that subscription's payments by paymentDate, newest first, and keeps the first, so the
     * result is the latest payment or empty.
     */
    Optional<SubscriptionPayment> findFirstByOrganizationSubscriptionOrderByPaymentDateDesc(OrganizationSubscription organizationSubscription);

    @Query("SELECT COUNT(sp) FROM SubscriptionPayment sp WHERE sp.organizationSubscription.subscription.name = :name")
    BigInteger getAccountCountByName(@Param("name") String name);

    /**
     * Returns the earliest payment date over all rows, or null when the table is empty.
     */
    @Query("SELECT MIN(sp.paymentDate) FROM SubscriptionPayment sp")
    LocalDateTime getStartMonth();

    /**
     * The window is half-open, so adjacent month bounds never count a payment twice. SUM gives
     * null when no row falls inside.
     */
    @Query(value = "SELECT SUM(sp.amount) FROM subscription_payments sp WHERE sp.paymentDate >= :startDate AND sp.paymentDate < :endDate", nativeQuery = true)
    BigDecimal getLastMonthPayments(@Param("startDate") LocalDateTime startDate, @Param("endDate") LocalDateTime endDate);

    /**
     * The window runs from one month before startDate up to startDate, and the database computes
     * the lower bound with DATE_SUB.
     */
    @Query(value = "SELECT SUM(sp.amount) FROM subscription_payments sp WHERE sp.paymentDate >= DATE_SUB(:startDate, INTERVAL 1 MONTH) AND sp.paymentDate < :startDate", nativeQuery = true)
    BigDecimal getBeforeLastMonthPayments(@Param("startDate") LocalDateTime startDate);
}
