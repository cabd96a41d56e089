/*
 * Spring Data repository over PaymentTransaction that backs sales dashboards and reports. Derived
 * methods get their queries from their names, and the @Query methods run JPQL; several return
 * Object[] rows that callers must read by position. Each state filter binds a SpEL flag computed
 * in Java from the list, so the OR is already true before the IN test when no states are given.
 * Depending on the method, results are filtered by the credited organization, by store, or by
 * store ownership, so totals from different methods need not agree. JpaSpecificationExecutor adds
 * criteria-based lookups.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.PaymentTransaction;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Payment transactions of carts and orders. Sales and revenue figures count completed
 * transactions (status 1) only; sums return null when nothing matches. A null or empty state list
 * means all states. Date ranges are inclusive at both ends.
 */
public interface PaymentTransactionRepo extends JpaRepository<PaymentTransaction, Long>, JpaSpecificationExecutor<PaymentTransaction> {

    /**
     * Returns null when the order has no transaction; if several match, Spring Data throws
     * IncorrectResultSizeDataAccessException.
     */
    PaymentTransaction findByOrder(Order order);

    /**
     * Derived count: a null status becomes an IS NULL test, whereas the JPQL status methods below
     * compare with = and match nothing for null.
     */
    long countByStoreAndStatus(OrganizationStore store, Short status);

    /**
     * Top10 keeps at most ten rows, newest transactionDate first, and the pageable is applied as
     * well. Store keys are passed as Long here but as Integer in the JPQL methods.
     */
    List<PaymentTransaction> findTop10ByStore_StoreKeyIdInAndOrganization_OrganizationKeyIdOrderByTransactionDateDesc(
            List<Long> storeKeyIds, Integer organizationKeyId, Pageable pageable);

    /**
     * Transactions credited to the organization, or made in a store it owns or runs as merchant.
     */
    @Query("SELECT pt FROM PaymentTransaction pt LEFT JOIN pt.organization po LEFT JOIN pt.store s " +
            "LEFT JOIN s.organization so LEFT JOIN s.merchantId sm " +
            "WHERE po.organizationKeyId = :organizationKeyId OR so.organizationKeyId = :organizationKeyId " +
            "OR sm.organizationKeyId = :organizationKeyId")
    List<PaymentTransaction> findPaymentTransactionsByOrganization(@Param("organizationKeyId") Integer organizationKeyId);

    /**
     * There is no status filter, so transactions of every status are returned, not only completed
     * ones.
     */
    @Query("SELECT pt FROM PaymentTransaction pt WHERE pt.store IN :stores")
    List<PaymentTransaction> findPaymentTransactionsByStore(@Param("stores") List<OrganizationStore> stores);

    /**
     * Transactions with no store never match, because the key is reached through pt.store.
     */
    @Query("SELECT pt FROM PaymentTransaction pt WHERE pt.store.storeKeyId IN :storeKeyIds")
    List<PaymentTransaction> findPaymentTransactionsByStoreKeyIds(@Param("storeKeyIds") List<Integer> storeKeyIds);

    /**
     * The left join keeps storeless transactions when no states are given. Once states are given,
     * their null s.state fails the IN test and drops them. startDate is only a lower bound.
     * Example: states ["X"] makes the flag false, so only rows whose store state is X pass.
     */
    @Query("SELECT pt FROM PaymentTransaction pt LEFT JOIN pt.store s " +
            "WHERE pt.organization.organizationKeyId = :organizationId AND pt.status = 1 " +
            "AND pt.transactionDate >= :startDate " +
            "AND (:#{#states == null || #states.isEmpty()} = true OR s.state IN :states)")
    List<PaymentTransaction> findByOrganizationAndTransactionDateAndState(@Param("organizationId") Long organizationId,
                                                                          @Param("startDate") LocalDateTime startDate,
                                                                          @Param("states") List<String> states);

    /**
     * Spans every organization, with no date bound.
     */
    @Query("SELECT SUM(pt.amount) FROM PaymentTransaction pt LEFT JOIN pt.store s WHERE pt.status = 1 " +
            "AND (:#{#states == null || #states.isEmpty()} = true OR s.state IN :states)")
    BigDecimal findTotalRevenueForCompletedTransactions(@Param("states") List<String> states);

    /**
     * Completed transactions on the calendar day of the given date.
     */
    @Query("SELECT SUM(pt.amount) FROM PaymentTransaction pt LEFT JOIN pt.store s WHERE pt.status = 1 " +
            "AND CAST(pt.transactionDate AS LocalDate) = CAST(:date AS LocalDate) " +
            "AND (:#{#states == null || #states.isEmpty()} = true OR s.state IN :states)")
    BigDecimal findTodaysTotalRevenueByState(@Param("date") Date date, @Param("states") List<String> states);

    /**
     * Rows of [organizationKeyId, organizationName, order count, customer count, revenue], highest
     * revenue first, at most five.
     */
    @Query("SELECT o.organizationKeyId, o.organizationName, COUNT(DISTINCT ord.orderKeyId), COUNT(DISTINCT u.userKeyId), SUM(pt.amount) " +
            "FROM PaymentTransaction pt JOIN pt.organization o LEFT JOIN pt.order ord LEFT JOIN pt.user u LEFT JOIN pt.store s " +
            "WHERE pt.status = 1 AND pt.transactionDate >= :startDate " +
            "AND (:#{#states == null || #states.isEmpty()} = true OR s.state IN :states) " +
            "GROUP BY o.organizationKeyId, o.organizationName " +
            "ORDER BY SUM(pt.amount) DESC LIMIT 5")
    List<Object[]> findTop5ActiveOrganizationsByRevenue(@Param("startDate") LocalDateTime startDate,
                                                        @Param("states") List<String> states);

    /**
     * Rows of [methodType, transaction count, total amount] per payment method.
     */
    @Query("SELECT pt.methodType, COUNT(pt), COALESCE(SUM(pt.amount), 0) FROM PaymentTransaction pt LEFT JOIN pt.store s " +
            "WHERE pt.status = 1 AND pt.methodType IS NOT NULL AND pt.transactionDate >= :startDate " +
            "AND (:#{#states == null || #states.isEmpty()} = true OR s.state IN :states) " +
            "GROUP BY pt.methodType")
    List<Object[]> getFilteredPaymentMethodStatsByState(@Param("startDate") LocalDateTime startDate,
                                                        @Param("states") List<String> states);

    /**
     * Counts only transactions credited to the organization, not those made in stores it owns or
     * runs, unlike findPaymentTransactionsByOrganization.
     */
    @Query("SELECT SUM(pt.amount) FROM PaymentTransaction pt WHERE pt.status = 1 " +
            "AND pt.organization.organizationKeyId = :organizationId")
    BigDecimal sumTotalSalesByOrganization(@Param("organizationId") Integer organizationId);

    /**
     * The result is a Double. Example of the inclusive range: startDate 1st 00:00 and endDate 7th
     * 00:00 include a transaction at 7th 00:00 but not one at 7th 09:00.
     */
    @Query("SELECT SUM(pt.amount) FROM PaymentTransaction pt WHERE pt.status = 1 " +
            "AND pt.store.storeKeyId = :storeKeyId AND pt.transactionDate BETWEEN :startDate AND :endDate")
    Double findTotalRevenueByStoreAndDateRange(@Param("storeKeyId") Integer storeKeyId,
                                               @Param("startDate") LocalDateTime startDate,
                                               @Param("endDate") LocalDateTime endDate);

    /**
     * All the given stores are summed into one figure; the result is null when none match.
     */
    @Query("SELECT SUM(pt.amount) FROM PaymentTransaction pt WHERE pt.status = 1 " +
            "AND pt.store.storeKeyId IN :storeKeyIds AND pt.transactionDate BETWEEN :startDate AND :endDate")
    Double calculateSalesForStoresInDateRange(@Param("storeKeyIds") List<Integer> storeKeyIds,
                                              @Param("startDate") LocalDateTime startDate,
                                              @Param("endDate") LocalDateTime endDate);

    /**
     * COUNT yields 0, not null, when nothing matches.
     */
    @Query("SELECT COUNT(pt) FROM PaymentTransaction pt WHERE pt.status = 1 " +
            "AND pt.store.storeKeyId IN :storeKeyIds AND pt.transactionDate BETWEEN :startDate AND :endDate")
    Integer countTransactionsForStoresInDateRange(@Param("storeKeyIds") List<Integer> storeKeyIds,
                                                  @Param("startDate") LocalDateTime startDate,
                                                  @Param("endDate") LocalDateTime endDate);

    /**
     * Each user counts once, however many transactions they made in the range; transactions with
     * no user add nothing.
     */
    @Query("SELECT COUNT(DISTINCT pt.user.userKeyId) FROM PaymentTransaction pt WHERE pt.status = 1 " +
            "AND pt.store.storeKeyId IN :storeKeyIds AND pt.transactionDate BETWEEN :startDate AND :endDate")
    Integer countDistinctUsersForStoresInDateRange(@Param("storeKeyIds") List<Integer> storeKeyIds,
                                                   @Param("startDate") LocalDateTime startDate,
                                                   @Param("endDate") LocalDateTime endDate);

    /**
     * All-time completed sales of the given stores; null when there are none.
     */
    @Query("SELECT SUM(pt.amount) FROM PaymentTransaction pt WHERE pt.status = 1 AND pt.store.storeKeyId IN :storeKeyIds")
    Double calculateTotalSalesForStores(@Param("storeKeyIds") List<Integer> storeKeyIds);

    /**
     * Each organization credited in any transaction appears once, whatever the transaction status.
     */
    @Query("SELECT DISTINCT o FROM PaymentTransaction pt JOIN pt.organization o")
    List<Organization> findOrganizationsWithTransactions();

    /**
     * Stores that have transactions, limited to stores in the given states.
     */
    @Query("SELECT DISTINCT s FROM PaymentTransaction pt JOIN pt.store s " +
            "WHERE (:#{#states == null || #states.isEmpty()} = true OR s.state IN :states)")
    List<OrganizationStore> findOrganizationsWithTransactionsByState(@Param("states") List<String> states);

    /**
     * The entity comparison matches on the organization key. Transactions of any status count, and
     * the inner join drops transactions with no store.
     */
    @Query("SELECT DISTINCT s FROM PaymentTransaction pt JOIN pt.store s WHERE pt.organization = :organization")
    List<OrganizationStore> findStoresWithTransactionsByOrganization(@Param("organization") Organization organization);

    /**
     * Only the given status counts; a null status matches nothing, because = null is never true in
     * SQL.
     */
    @Query("SELECT DISTINCT s FROM PaymentTransaction pt JOIN pt.store s " +
            "WHERE pt.organization.organizationKeyId = :organizationId AND pt.status = :status")
    List<OrganizationStore> findStoresWithTransactionsByOrganizationIdAndStatus(@Param("organizationId") Integer organizationId,
                                                                                @Param("status") Short status);

    /**
     * All stores owned by the organization, by organizations it manufactures for, or run by it as
     * merchant, whether or not they have transactions.
     */
    @Query("SELECT DISTINCT s FROM OrganizationStore s LEFT JOIN s.organization o LEFT JOIN o.manufactureOrg m " +
            "LEFT JOIN s.merchantId mi " +
            "WHERE o.organizationKeyId = :organizationId OR m.organizationKeyId = :organizationId " +
            "OR mi.organizationKeyId = :organizationId")
    List<OrganizationStore> findAllStoresForManufacturerAndItsMerchants(@Param("organizationId") Integer organizationId);

    /**
     * Takes a list of stores and returns a boxed Long, which is 0 when nothing matches.
     */
    @Query("SELECT COUNT(pt) FROM PaymentTransaction pt WHERE pt.store IN :stores AND pt.status = :status")
    Long countTransactionsByStoreAndStatus(@Param("stores") List<OrganizationStore> stores, @Param("status") Short status);

    /**
     * SUM gives null when nothing matches, while sumTotalOrderAmountByStore coalesces to zero, so
     * callers must handle both results.
     */
    @Query("SELECT SUM(pt.amount) FROM PaymentTransaction pt WHERE pt.store = :store AND pt.status = :status")
    BigDecimal sumTransactionAmountByStoreAndStatus(@Param("store") OrganizationStore store, @Param("status") Short status);

    /**
     * Total of the store's order amounts; zero when it has no orders.
     */
    @Query("SELECT COALESCE(SUM(o.totalAmount), 0) FROM Order o WHERE o.store = :store")
    BigDecimal sumTotalOrderAmountByStore(@Param("store") OrganizationStore store);

    /**
     * Completed transactions only; this is the store-level counterpart of the organization sum
     * below.
     */
    @Query("SELECT SUM(pt.amount) FROM PaymentTransaction pt WHERE pt.status = 1 AND pt.store = :store " +
            "AND pt.transactionDate BETWEEN :startDate AND :endDate")
    BigDecimal sumTransactionAmountByStoreAndDateRange(@Param("store") OrganizationStore store,
                                                       @Param("startDate") LocalDateTime startDate,
                                                       @Param("endDate") LocalDateTime endDate);

    /**
     * Filters on the credited organization, not on store ownership.
     */
    @Query("SELECT SUM(pt.amount) FROM PaymentTransaction pt WHERE pt.status = 1 AND pt.organization = :organization " +
            "AND pt.transactionDate BETWEEN :startDate AND :endDate")
    BigDecimal sumTransactionAmountByOrganizationAndDateRange(@Param("organization") Organization organization,
                                                              @Param("startDate") LocalDateTime startDate,
                                                              @Param("endDate") LocalDateTime endDate);

    /**
     * Counts the store's completed transactions in the range; an order paid through two completed
     * transactions adds 2.
     */
    @Query("SELECT COUNT(pt) FROM PaymentTransaction pt WHERE pt.status = 1 AND pt.store = :store " +
            "AND pt.transactionDate BETWEEN :startDate AND :endDate")
    long countOrdersByStoreAndDateRange(@Param("store") OrganizationStore store,
                                        @Param("startDate") LocalDateTime startDate,
                                        @Param("endDate") LocalDateTime endDate);

    /**
     * The same count per credited organization; COUNT never returns null, so the primitive long
     * return always receives a number.
     */
    @Query("SELECT COUNT(pt) FROM PaymentTransaction pt WHERE pt.status = 1 AND pt.organization = :organization " +
            "AND pt.transactionDate BETWEEN :startDate AND :endDate")
    long countOrdersByOrganizationAndDateRange(@Param("organization") Organization organization,
                                               @Param("startDate") LocalDateTime startDate,
                                               @Param("endDate") LocalDateTime endDate);

    /**
     * Rows of [storeKeyId, storeDisplayName, transaction count, revenue] of the organization's
     * stores, highest revenue first; the pageable limits the rows.
     */
    @Query("SELECT s.storeKeyId, s.storeDisplayName, COUNT(pt), SUM(pt.amount) " +
            "FROM PaymentTransaction pt JOIN pt.store s " +
            "WHERE pt.status = 1 AND pt.organization.organizationKeyId = :organizationId " +
            "GROUP BY s.storeKeyId, s.storeDisplayName ORDER BY SUM(pt.amount) DESC")
    List<Object[]> findTopStoresBySalesAndOrders(@Param("organizationId") Integer organizationId, Pageable pageable);

    /**
     * Rows of [organizationKeyId, organizationName, transaction count, revenue], highest revenue
     * first; the pageable limits the rows.
     */
    @Query("SELECT o.organizationKeyId, o.organizationName, COUNT(pt), SUM(pt.amount) " +
            "FROM PaymentTransaction pt JOIN pt.organization o " +
            "WHERE pt.status = 1 " +
            "GROUP BY o.organizationKeyId, o.organizationName ORDER BY SUM(pt.amount) DESC")
    List<Object[]> findTopOrganizationsBySalesAndOrders(Pageable pageable);
}
