/*
 * Repository for OrderProducts rows, keyed by the composite OrderProductsKeyId, that link an order
 * to its products. Derived methods read and delete the lines of an order and find one product on
 * an order. One JPQL query collects every product id that has been ordered, and a native SQL query
 * counts lines by store and creation time.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.OrderProducts;
import com.dorvenex.api.entity.OrderProductsKeyId;
import com.dorvenex.api.entity.Products;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OrderProductsRepository extends JpaRepository<OrderProducts, OrderProductsKeyId> {
    List<OrderProducts> findByOrder(Order order);

    /**
     * Derived delete methods need an active transaction; without one, Spring Data rejects the
     * call.
     */
    void deleteByOrder(Order order);

    /**
     * Empty when the product is not on the order.
     */
    Optional<OrderProducts> findByOrderAndProducts(Order order, Products products);

    /**
     * Returns a Set of product ids, and DISTINCT already removes repeats in the database.
     */
    @Query("SELECT DISTINCT op.products.id FROM OrderProducts op")
    Set<Long> findDistinctProductIds();

    /**
     * Native SQL against the order_products table and its column names, so renaming fields in the
     * entity mapping does not change it; BETWEEN counts rows created exactly at either bound.
     */
    @Query(value = "SELECT COUNT(*) FROM order_products WHERE storeKeyId IN :storeKeyIds AND createdOn BETWEEN :startCreatedOn AND :endCreatedOn", nativeQuery = true)
    Long countByStoreKeyIdsAndCreatedOnBetween(@Param("storeKeyIds") List<Integer> storeKeyIds, @Param("startCreatedOn") Date startCreatedOn, @Param("endCreatedOn") Date endCreatedOn);

}
