/*
 * Repository for OrderPayment rows that mostly aggregates payment amounts and counts over time
 * windows. Some queries cover the whole platform, while others limit the rows to one organization,
 * either through the order's store (order.store.organization) or through the order's own
 * organization (order.organization). SUM queries return null rather than zero when no payment
 * matches, so callers must handle a null result. Older queries bind parameters with SpEL :#{#name}
 * and newer ones with plain :name; both read the @Param value.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.OrderPayment;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface OrderPaymentRepository extends JpaRepository<OrderPayment, Long> {

    /**
     * Sums every payment in the table regardless of organization.
     */
    @Query("SELECT SUM(paymentAmount) FROM OrderPayment")
    public BigDecimal getAllTotals();


    /**
     * Filters through order.store.organization; path navigation is an inner join, so a payment
     * whose order has no store is left out.
     */
    @Query("SELECT SUM(paymentAmount) FROM OrderPayment where order.store.organization.organizationKeyId=:#{#orgId} ")
    public BigDecimal getOrgTotals(@Param("orgId")Integer orgId);

    /**
     * BETWEEN includes both ends, so a payment stamped exactly at endDate is counted.
     */
    @Query("SELECT SUM(paymentAmount) FROM OrderPayment where paymentDate between :#{#startDate} and :#{#endDate}")
    public BigDecimal getLastMonthPayments(@Param("startDate") LocalDateTime startDate, @Param("endDate") LocalDateTime endDate);



    /**
     * Strictly before start, so a payment stamped exactly at start is excluded here and is counted
     * only by a window that begins at start.
     */
    @Query("SELECT SUM(paymentAmount) FROM OrderPayment where paymentDate <:#{#start}")
    public BigDecimal getBeforeLastMonthPayments(@Param("start") LocalDateTime start);

    /**
     * Optional single result; an order with more than one payment makes this throw instead of
     * returning one of them.
     */
    public Optional<OrderPayment> findByOrder(Order order);

    /**
     * Strictly after start, so a payment stamped exactly at start is not counted here.
     */
    @Query("SELECT SUM(paymentAmount) FROM OrderPayment where paymentDate >:#{#start} and  order.store.organization.organizationKeyId=:#{#orgId}")
    public BigDecimal getCurrentMonthPayments(@Param("orgId")Integer orgId,@Param("start") LocalDateTime start);


    /**
     * Same inclusive window as getLastMonthPayments, limited to one organization through the
     * order's store.
     */
    @Query("SELECT SUM(paymentAmount) FROM OrderPayment where  order.store.organization.organizationKeyId=:#{#orgId} and paymentDate between :#{#startDate} and :#{#endDate}  ")
    public BigDecimal getOrgLastMonthPayments(@Param("orgId") Integer orgId,@Param("startDate") LocalDateTime startDate, @Param("endDate") LocalDateTime endDate);



    /**
     * Strictly before start, limited to one organization through the order's store.
     */
    @Query("SELECT SUM(paymentAmount) FROM OrderPayment where    order.store.organization.organizationKeyId=:#{#orgId} and  paymentDate <:#{#start}")
    public BigDecimal getOrgBeforeLastMonthPayments(@Param("orgId")Integer orgId,@Param("start") LocalDateTime start);

    /**
     * Earliest paymentDate, taken by sorting ascending and keeping one row; it is null when there
     * are no payments.
     */
    @Query("SELECT paymentDate from OrderPayment  order by paymentDate asc limit 1")
    public LocalDateTime getStartMonth();

    /**
     * Earliest payment date within one organization, or null if that organization has no payments.
     */
    @Query("SELECT paymentDate from OrderPayment  where    order.store.organization.organizationKeyId=:#{#orgId}  order by paymentDate asc limit 1")
    public LocalDateTime getOrgStartMonth(@Param("orgId")Integer orgId);


    /**
     * Counts distinct users whose orders were paid within the window, so a user with three
     * payments counts once.
     */
    @Query("SELECT count(distinct (order.user.userKeyId)) FROM OrderPayment where  order.store.organization.organizationKeyId=:#{#orgId} and paymentDate between :#{#startDate} and :#{#endDate}")
    public BigInteger getActiveOnMonthUsers(@Param("orgId") Integer orgId,@Param("startDate") LocalDateTime startDate, @Param("endDate") LocalDateTime endDate);



    /**
     * Has no date filter, so this counts the organization's distinct paying users over all time.
     */
    @Query("SELECT count(distinct (order.user.userKeyId)) FROM OrderPayment where   order.store.organization.organizationKeyId=:#{#orgId} and   order.store.organization.organizationKeyId=:#{#orgId}")
    public BigInteger getActiveUsers(@Param("orgId")Integer orgId);



    /**
     * Filters by store key through an explicit join; getStoreLastMonthSales runs the same query,
     * so the two differ only in the window the caller passes.
     */
    @Query("SELECT SUM(op.paymentAmount) FROM OrderPayment op JOIN op.order o WHERE o.store.storeKeyId = :storeId AND op.paymentDate BETWEEN :startDate AND :endDate")

    public BigDecimal getStoreTotalSales(@Param("storeId") Integer storeId, @Param("startDate") LocalDateTime startDate, @Param("endDate") LocalDateTime endDate);
    // Method to get store sales for a specific time range
    @Query("SELECT SUM(op.paymentAmount) FROM OrderPayment op JOIN op.order o WHERE o.store.storeKeyId = :storeId AND op.paymentDate BETWEEN :startDate AND :endDate")
    public BigDecimal getStoreLastMonthSales(@Param("storeId") Integer storeId, @Param("startDate") LocalDateTime startDate, @Param("endDate") LocalDateTime endDate);


    /**
     * Filters through o.organization rather than the store's organization and sorts newest first;
     * the size of the result is set by the Pageable, for example PageRequest.of(0, 10) for the ten
     * latest.
     */
    @Query("SELECT op FROM OrderPayment op JOIN op.order o WHERE o.organization.organizationKeyId = :organizationKeyId ORDER BY op.paymentDate DESC")
    List<OrderPayment> findTop10ByOrder_Organization_OrganizationKeyIdOrderByPaymentDateDesc(
            @Param("organizationKeyId") Integer organizationKeyId, Pageable pageable);

    /**
     * Returns Double rather than BigDecimal, and null when the organization has no payments.
     */
    @Query("SELECT SUM(op.paymentAmount) FROM OrderPayment op JOIN op.order o WHERE o.organization.organizationKeyId = :organizationId")
    Double sumTotalSalesByOrganization(@Param("organizationId") Long organizationId);

    /**
     * Derived query; the underscores make the traversal go order, then organization, then
     * organizationKeyId.
     */
    List<OrderPayment> findByOrder_Organization_OrganizationKeyId(Long organizationKeyId);

    /**
     * Inclusive lower bound, so a payment stamped exactly at startDate is included; this one takes
     * java.util.Date, while the queries above take LocalDateTime.
     */
    @Query("SELECT p FROM OrderPayment p WHERE p.order.organization.organizationKeyId = :organizationId AND p.paymentDate >= :startDate")
    List<OrderPayment> findByOrganizationIdAndPaymentDateAfter(@Param("organizationId") Long organizationId, @Param("startDate") Date startDate);
}
