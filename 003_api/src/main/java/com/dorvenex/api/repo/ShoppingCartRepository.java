package com.dorvenex.api.repo;

import com.dorvenex.api.entity.ShoppingCart;
import com.dorvenex.api.entity.User;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Carts per user and store. Several methods overlap, differing in derived, JPQL or native form.
 */
public interface ShoppingCartRepository extends JpaRepository<ShoppingCart, Integer> {

    // Count shopping carts by userKeyId and storeKeyId
    long countByUser_UserKeyIdAndStore_StoreKeyId(Integer userKeyId, Integer storeKeyId);

    // Retrieve shopping carts by user and store
    List<ShoppingCart> findByUser_UserKeyIdAndStore_StoreKeyId(Integer userKeyId, Integer storeKeyId);

    
    // Native SQL query to find shopping carts by userKeyId and storeKeyId
    @Query(value = "SELECT * FROM shopping_cart WHERE userKeyId = :userKeyId AND storeKeyId = :storeKeyId", nativeQuery = true)
    List<ShoppingCart> findByUserKeyIdAndStoreKeyId(@Param("userKeyId") Integer userKeyId, @Param("storeKeyId") Integer storeKeyId);


     // Query to find shopping carts by userKeyId
     List<ShoppingCart> findByUser_UserKeyId(Integer userKeyId);

      /**
       * Active means unexpired, not completed and not deleted. This checks deletedBy while
       * findLatestValidCart checks deletedOn, so the two can disagree.
       */
      @Query("SELECT sc FROM ShoppingCart sc WHERE sc.user.userKeyId = :userKeyId AND sc.cartValidTill > CURRENT_TIMESTAMP AND sc.cartCompletedOn IS NULL AND sc.deletedBy IS NULL")
    List<ShoppingCart> findActiveCartsByUser(@Param("userKeyId") int userKeyId);

    /**
     * Newest-expiring active cart for the pair. The caller supplies now, so time comes from the
     * application clock rather than the database.
     */
    @Query("SELECT c FROM ShoppingCart c WHERE c.user.userKeyId = :userKeyId AND c.store.storeKeyId = :storeKeyId AND c.cartValidTill > :now AND c.cartCompletedOn IS NULL AND c.deletedOn IS NULL ORDER BY c.cartValidTill DESC LIMIT 1")
Optional<ShoppingCart> findLatestValidCart(@Param("userKeyId") Integer userKeyId,
                                          @Param("storeKeyId") Integer storeKeyId,
                                          @Param("now") Date now);

    /**
     * Distinct users that have a cart in the store.
     */
    @Query("SELECT DISTINCT sc.user FROM ShoppingCart sc WHERE sc.store.storeKeyId = :storeKeyId")
    List<User> findUsersWithShoppingCartByStore(@Param("storeKeyId") Integer storeKeyId);

    /**
     * Distinct users that have a cart in a store located in one of the cities.
     */
    @Query("SELECT DISTINCT sc.user FROM ShoppingCart sc WHERE sc.store.city IN :cities")
    List<User> findUsersWithShoppingCartByStoresCity(@Param("cities") List<String> cities);

    /**
     * Distinct users that have a cart in a store located in one of the states.
     */
    @Query("SELECT DISTINCT sc.user FROM ShoppingCart sc WHERE sc.store.state IN :states")
    List<User> findUsersWithShoppingCartByStoresState(@Param("states") List<String> states);
}
