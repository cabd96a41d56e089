/*
 * Reads the product rows of a shopping cart, either by entity or by raw key columns, and counts
 * them.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Products;
import com.dorvenex.api.entity.ShoppingCart;
import com.dorvenex.api.entity.ShoppingCartProducts;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ShoppingCartProductsRepository extends JpaRepository<ShoppingCartProducts, Integer> {


    /**
     * One row per cart and product pair is expected: no match gives an empty Optional, and
     * duplicates make Spring Data throw.
     */
    Optional<ShoppingCartProducts> findByShoppingCartAndProduct(ShoppingCart shoppingCart, Products product);

    List<ShoppingCartProducts> findByShoppingCart(ShoppingCart shoppingCart);

    /**
     * Native SQL on the cartKeyId and productKeyId columns, so neither entity has to be loaded. It
     * has the same at-most-one expectation as the entity-based finder.
     */
    @Query(value = "SELECT * FROM shopping_cart_products WHERE cartKeyId = :cartKeyId AND productKeyId = :productKeyId", nativeQuery = true)
    Optional<ShoppingCartProducts> findByCartKeyIdAndProductKeyId(@Param("cartKeyId") Integer cartKeyId, @Param("productKeyId") Long productKeyId);

    /**
     * Counts ShoppingCartProducts rows for the cart, one per entry. Values stored on the rows are
     * not summed.
     */
    @Query("SELECT COUNT(p) FROM ShoppingCartProducts p WHERE p.shoppingCart = :cart")
    long countByShoppingCart(@Param("cart") ShoppingCart cart);
}
