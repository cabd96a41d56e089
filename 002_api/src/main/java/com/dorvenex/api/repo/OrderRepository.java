/*
 * Reads, counts and sums Order rows through a Spring Data JPA repository keyed by Long, whose
 * implementation Spring builds at runtime. Lookups filter orders by user, store, order number,
 * organization and date window, and the aggregate methods return counts and sums over orders or
 * their payments. Native SQL queries name columns of the orders and users tables directly, while
 * JPQL queries walk entity paths such as o.store.organization, so renaming a column and renaming a
 * field break different methods. Calls share no state and need no particular order.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreCoupons;
import com.dorvenex.api.entity.User;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * JpaSpecificationExecutor adds findAll and count overloads taking a Specification, for filter
 * combinations the fixed methods here do not cover.
 */
public interface OrderRepository extends JpaRepository<Order, Long>,JpaSpecificationExecutor<Order> {
    /**
     * The underscore makes Spring traverse the user association and compare its userKeyId
     * property, so the query joins to the user.
     */
    List<Order> findByUser_UserKeyId(int userKeyId);

    List<Order> findByUser(User user);

    /**
     * Native BETWEEN includes both bounds, so an order stamped exactly at fromDate or exactly at
     * toDate is returned.
     */
    @Query(value = "SELECT * FROM orders WHERE orderDate BETWEEN :fromDate AND :toDate AND store_id = :storeKeyId", nativeQuery = true)
    List<Order> findOrdersByDateRangeAndStore(
            @Param("fromDate") Date fromDate,
            @Param("toDate") Date toDate,
            @Param("storeKeyId") Integer storeKeyId);

    /**
     * Bound from LocalDateTime, so the upper bound keeps its time of day: a toDate at midnight
     * leaves out any later order that same day when the column holds times.
     */
    @Query(value = "SELECT * FROM orders WHERE orderDate BETWEEN :fromDate AND :toDate AND storeKeyId = :storeKeyId", nativeQuery = true)
    List<Order> findOrdersByDateRangeAndStoreId(
            @Param("fromDate") LocalDateTime fromDate,
            @Param("toDate") LocalDateTime toDate,
            @Param("storeKeyId") Integer storeKeyId
    );
    @Query(value = "SELECT * FROM orders WHERE store_id = :storeKeyId", nativeQuery = true)
    List<Order> findOrdersByStore(@Param("storeKeyId") Integer storeKeyId);

    /**
     * Spring wraps the bound value in wildcards, making this a contains match: "12" finds both
     * A120 and B312.
     */
    @Query(value = "SELECT * FROM orders WHERE orderNo LIKE %:orderNo%", nativeQuery = true)
    List<Order> findBySimilarOrderNo(@Param("orderNo") String orderNo);

    /**
     * Gives an empty Optional when no order has the number; if several share it, the single-result
     * lookup throws instead of picking one.
     */
    Optional<Order> findByOrderNo(String orderNo);

    /**
     * The inner join drops orders whose userKeyId has no users row, and the join condition makes
     * u.userKeyId equal o.userKeyId.
     */
    @Query(value = "SELECT o.* FROM orders o INNER JOIN users u ON o.userKeyId = u.userKeyId " +
            "WHERE o.store_id = :storeKeyId " +
            "AND u.userKeyId = :userKeyId", nativeQuery = true)
    List<Order> findOrdersByStoreAndUserKeyId(
            @Param("storeKeyId") Integer storeKeyId,
            @Param("userKeyId") Integer userKeyId
    );

    /**
     * All four parameters are needed: a null bound makes BETWEEN unknown and a null id fails its
     * equality, so either case returns no rows.
     */
    @Query(value = "SELECT o.* FROM orders o INNER JOIN users u ON o.userKeyId = u.userKeyId " +
            "WHERE o.orderDate BETWEEN :fromDate AND :toDate " +
            "AND o.store_id = :storeKeyId " +
            "AND u.userKeyId = :userKeyId", nativeQuery = true)
    List<Order> findOrdersByDateRangeAndStoreAndUserKeyId(
            @Param("fromDate") Date fromDate,
            @Param("toDate") Date toDate,
            @Param("storeKeyId") Integer storeKeyId,
            @Param("userKeyId") Integer userKeyId
    );

    /**
     * Counts over every order with no filter; a user with several orders counts once, and users
     * with no orders are not counted.
     */
    @Query("SELECT count(distinct (user) )FROM Order ")
    BigInteger getOrderedUsers();

    /**
     * A null state list turns the store-state filter off; otherwise only orders whose store's
     * state is in the list contribute their user.
     */
    @Query("SELECT COUNT(DISTINCT o.user) FROM Order o " +
            "WHERE (o.store.state IN :state OR :state IS NULL)")
    Long countDistinctUsersByStoreState(@Param("state") List<String> state);

    /**
     * Filters on createdOn rather than orderDate, inclusive at both ends, with storeKeyIds
     * expanded into the IN list.
     */
    @Query(value = "SELECT * FROM orders WHERE storeKeyId IN :storeKeyIds AND createdOn BETWEEN :startCreatedOn AND :endCreatedOn", nativeQuery = true)
    List<Order> findByStoreKeyIdsAndCreatedOnBetween(
            @Param("storeKeyIds") List<Integer> storeKeyIds,
            @Param("startCreatedOn") Date startCreatedOn,
            @Param("endCreatedOn") Date endCreatedOn
    );

    @Query("SELECT COUNT(*) FROM Order WHERE store IN :store AND createdOn BETWEEN :startCreatedOn AND :endCreatedOn")
    Long countByStoreKeyIdsAndCreatedOnBetween(
            @Param("store") List<OrganizationStore> store,
            @Param("startCreatedOn") Date startCreatedOn,
            @Param("endCreatedOn") Date endCreatedOn
    );


    /**
     * The subquery finds the store's earliest created_on and the outer query returns the order
     * carrying it; a store with no orders gets NULL from the subquery and the method returns null.
     */
    @Query(value = "SELECT * FROM orders WHERE store_id = :storeKeyId AND created_on = (SELECT MIN(created_on) FROM orders WHERE store_id = :storeKeyId)", nativeQuery = true)
    Order findFirstOrderByStoreKeyId(@Param("storeKeyId") int storeKeyId);

    /**
     * Sorts the orders of all given stores oldest first and keeps one through LIMIT 1, giving null
     * when none of the stores has orders.
     */
    @Query("SELECT o FROM Order o WHERE o.store IN :store ORDER BY o.createdOn ASC LIMIT 1")
    Order findFirstOrderByStoreKeyIds(@Param("store") List<OrganizationStore> store);


    /**
     * No DISTINCT: a user with three orders on or after the bound appears three times in the list.
     */
    @Query("SELECT o.user FROM Order o WHERE o.store.storeKeyId = :storeKeyId AND o.orderDate >= :oneMonthAgo")
    List<User> findActiveUsersByStoreAndDate(@Param("storeKeyId") Integer storeKeyId, @Param("oneMonthAgo") LocalDateTime oneMonthAgo);

    @Query(value = "SELECT * FROM orders WHERE orderNo LIKE %:orderNo% AND storeKeyId =:storeKeyId", nativeQuery = true)
    List<Order> findBySimilarOrderNoAndStoreKeyId(@Param("orderNo") String orderNo , @Param("storeKeyId") Integer storeKeyId);

    /**
     * SUM over no rows yields null, not zero, so callers get a null BigDecimal for an organization
     * with no orders in the inclusive date range.
     */
    @Query("SELECT SUM(o.totalAmount) FROM Order o WHERE o.organization.organizationKeyId = :organizationKeyId " +
            "AND o.orderDate >= :startDate " +
            "AND o.orderDate <= :endDate")
    BigDecimal findTotalSalesBetweenDates(@Param("organizationKeyId") Long organizationKeyId,
                                          @Param("startDate") java.sql.Date startDate,
                                          @Param("endDate") java.sql.Date endDate);


    @Query("SELECT SUM(o.totalAmount) FROM Order o WHERE o.organization.organizationKeyId = :organizationId")
    BigDecimal findTotalBusiness(Long organizationId);


    /**
     * Limits to the current calendar month by matching MONTH and YEAR against the database's
     * CURRENT_DATE; COALESCE turns a month without orders into 0.
     */
    @Query("SELECT COALESCE(SUM(o.totalAmount), 0) FROM Order o WHERE o.store.storeKeyId = :storeId AND MONTH(o.orderDate) = MONTH(CURRENT_DATE()) AND YEAR(o.orderDate) = YEAR(CURRENT_DATE())")
    int findTotalSalesForMonth(@Param("storeId") Long storeId);

    // All sales of a store, newest first
    @Query("SELECT o FROM Order o WHERE o.store.storeKeyId = :storeId ORDER BY o.orderDate DESC")
    List<Order> findLastFiveSales(@Param("storeId") Long storeId);

    // Custom query to calculate total revenue as sum of all totalAmount for a store
    @Query("SELECT COALESCE(SUM(o.totalAmount), 0) FROM Order o WHERE o.store.storeKeyId = :storeKeyId")
    BigDecimal findTotalRevenueByStoreId(@Param("storeKeyId") Long storeKeyId);

    // Custom query to count transactions by store ID
    @Query("SELECT COUNT(o) FROM Order o WHERE o.store.storeKeyId = :storeKeyId")
    int countTransactionsByStoreId(@Param("storeKeyId") Long storeKeyId);


    @Query("SELECT SUM(o.totalAmount) FROM Order o WHERE o.organization.organizationKeyId = :organizationId")
    BigDecimal findTotalSalesByOrganization(@Param("organizationId") Long organizationId);

    @Query("SELECT o FROM Order o WHERE o.store.organization.organizationKeyId = :organizationKeyId OR o.store.merchantId.organizationKeyId = :organizationKeyId")
    List<Order> findByOrganization_OrganizationKeyId(@Param("organizationKeyId") Integer organizationKeyId);

    /**
     * Sums payments, not order totals: an order paid in two payments, one inside the range and one
     * outside, adds only the inside one. Null when no payment matches.
     */
    @Query("SELECT SUM(op.paymentAmount) FROM OrderPayment op " +
            "WHERE op.order.store.organization.organizationKeyId = :organizationId " +
            "AND op.paymentDate BETWEEN :start AND :end")
    Double calculateSalesForOrganizationInDateRange(
            @Param("organizationId") Integer organizationId,
            @Param("start") LocalDateTime start,
            @Param("end") LocalDateTime end);

    @Query("SELECT SUM(op.paymentAmount) FROM OrderPayment op JOIN op.order o " +
            "WHERE o.store.organization.organizationKeyId = :organizationId")
    Double  calculateTotalSalesForOrganization(@Param("organizationId") Integer organizationId);
    @Query("SELECT COUNT(o) FROM Order o WHERE o.store.organization.organizationKeyId = :organizationId")
    Integer countOrdersForOrganization(@Param("organizationId") Integer organizationId);

    @Query("SELECT SUM(o.totalAmount) FROM Order o WHERE o.store.storeKeyId = :storeKeyId AND o.orderDate BETWEEN :startDate AND :endDate")
    Double findTotalRevenueByStoreAndDateRange(@Param("storeKeyId") Integer storeKeyId, @Param("startDate") Date startDate, @Param("endDate") Date endDate);

    @Query("SELECT COUNT(o) FROM Order o WHERE o.store.organization.organizationKeyId = :organizationId " +
            "AND o.orderDate BETWEEN :start AND :end")
    Integer countOrdersInDateRangeForOrganization(@Param("organizationId") Integer organizationId,
                                                 @Param("start") LocalDateTime start,
                                                 @Param("end") LocalDateTime end);
    /**
     * Counts customers rather than orders, so a user with five orders in the window counts once;
     * it filters on the order's own organization link, not the store's.
     */
    @Query("SELECT COUNT(DISTINCT o.user.userKeyId) FROM Order o " +
            "WHERE o.organization.organizationKeyId = :organizationId " +
            "AND o.orderDate BETWEEN :start AND :end")
    Integer countDistinctCustomersForOrganizationInDateRange(@Param("organizationId") Integer organizationId,
                                                             @Param("start") LocalDateTime start,
                                                             @Param("end") LocalDateTime end);

    long countByOrganization_OrganizationKeyId(Long organizationKeyId);

    long countByOrganization_OrganizationKeyIdAndStatus(Long organizationKeyId, short status);

    long countByStore(OrganizationStore store);

    @Query("SELECT COUNT(o) FROM Order o WHERE o.store = :store")
    Long countOrdersByStore(OrganizationStore store);

    /**
     * COALESCE makes a store with no orders return 0 instead of null.
     */
    @Query("SELECT COALESCE(SUM(o.totalAmount), 0) FROM Order o WHERE o.store = :store")
    BigDecimal sumTotalOrderAmountByStore(OrganizationStore store);

    List<Order> findByStore(OrganizationStore store);

    /**
     * Each row is an Object[] of month number (1 to 12), order count and totalAmount sum, and
     * months without orders have no row. Grouping is on the month number alone, so a window longer
     * than a year puts, for example, two Januaries into one row.
     */
    @Query("SELECT FUNCTION('MONTH', o.orderDate), COUNT(o), SUM(o.totalAmount) " +
            "FROM Order o " +
            "WHERE o.organization.organizationKeyId = :organizationId " +
            "AND o.orderDate BETWEEN :startDate AND :endDate " +
            "GROUP BY FUNCTION('MONTH', o.orderDate)")
    List<Object[]> getOrdersAndSalesByMonth(Long organizationId, Date startDate, Date endDate);

    /**
     * A null state list counts orders in any store state; otherwise only orders whose store's
     * state is in the list are counted.
     */
    @Query("SELECT COUNT(*) FROM Order o WHERE o.status = :status AND (:state IS NULL OR o.store.state IN (:state))")
    long countOrdersByStatusAndState(@Param("status") short status, @Param("state") List<String> state);

    /**
     * "Today" follows the database clock, because only the date part of orderDate is compared with
     * CURRENT_DATE. The explicit join leaves out orders without a store.
     */
    @Query("SELECT COUNT(o) FROM Order o JOIN o.store os WHERE FUNCTION('DATE', o.orderDate) = CURRENT_DATE AND o.status = :status AND (:states IS NULL OR os.state IN :states)")
    Long countTodayOrdersByStatus(@Param("status") short status, @Param("states") List<String> states);

    @Query("SELECT COUNT(o) FROM Order o WHERE o.store IN :store")
    Long countOrdersByStore(@Param("store") List<OrganizationStore> store);

    @Query("SELECT COUNT(o) FROM Order o WHERE o.store IN :stores AND o.status = :status")
    Long countOrdersByStoreAndStatus(@Param("stores") List<OrganizationStore> stores, @Param("status") Short status);

    /**
     * Loads the orders of every listed store in one query, matching on the store's storeKeyId.
     */
    List<Order> findByStore_StoreKeyIdIn(List<Long> storeKeyIds);

    /**
     * The coupon applied to the order, or null when it has none or the order does not exist.
     */
    @Query("SELECT o.coupons FROM Order o WHERE o.orderKeyId = :orderKeyId")
    OrganizationStoreCoupons findCouponByOrderKeyId(@Param("orderKeyId") Long orderKeyId);
}
