/*
 * Finds the links between stores and products, where each OrganizationStoreEntity ties one product
 * to one store and carries a merchant and status of its own. Lookups go by store, product,
 * merchant, barcode or shared category and brand. The inactivation queries skip links whose status
 * is already -1, so they return only links still to change.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Brand;
import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreEntity;
import com.dorvenex.api.entity.Products;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OrganizationStoreEntityRepository extends JpaRepository<OrganizationStoreEntity, Integer>, JpaSpecificationExecutor<OrganizationStoreEntity> {
    List<OrganizationStoreEntity> findByStore(OrganizationStore store);

    List<OrganizationStoreEntity> findByStore_StoreKeyId(Integer storeKeyId);

    List<OrganizationStoreEntity> findByStoreAndProductsIn(OrganizationStore store, List<Products> products);

    /**
     * Returns link entities rather than ids, and the explicit join narrows them to the given
     * product ids.
     */
    @Query("SELECT ose FROM OrganizationStoreEntity ose " +
            "JOIN ose.products p " +  // Ensure to join with the products table
            "WHERE ose.store = :store AND p.productId IN :productIds")
    List<OrganizationStoreEntity> findProductIdsByStoreAndProductsIn(@Param("store") OrganizationStore store, @Param("productIds") List<Long> productIds);
    /**
     * Takes entities, while the JPQL overload below takes ids; a duplicate link makes either
     * single-result lookup throw.
     */
    Optional<OrganizationStoreEntity> findByStoreAndProducts(OrganizationStore store, Products products);

    List<OrganizationStoreEntity> findByProducts(Products products);

     @Query("""
        SELECT ose
        FROM OrganizationStoreEntity ose
        WHERE ose.products.productId = :productId
          AND ose.merchantId.organizationKeyId = :orgId
    """)
     List<OrganizationStoreEntity> findByProductAndMerchant(
            @Param("productId") Long productId,
            @Param("orgId") Integer orgId
    );

     @Query("""
        SELECT ose FROM OrganizationStoreEntity ose
        WHERE ose.products = :products
          AND ose.merchantId = :merchant
          AND ose.store.storeKeyId IN :storeIds
          AND ose.status <> -1
    """)
     List<OrganizationStoreEntity> findActiveStoresForInactivation(Products products, Organization merchant, Set<Integer> storeIds);
    /**
     * Same as the query above but without the merchant condition, so links of any merchant in
     * those stores are returned.
     */
    @Query("""
    SELECT ose FROM OrganizationStoreEntity ose
    WHERE ose.products = :products
      AND ose.store.storeKeyId IN :storeIds
      AND ose.status <> -1
""")
    List<OrganizationStoreEntity> findActiveStoresForInactivationForstaff(Products products, Set<Integer> storeIds);

    @Query("SELECT ose FROM OrganizationStoreEntity ose WHERE ose.store.storeKeyId = :storeKeyId AND ose.products.productId = :productId")
    Optional<OrganizationStoreEntity> findByStoreAndProducts(@Param("storeKeyId") Integer storeKeyId, @Param("productId") Long productId);

    /**
     * Gives null when no link in the store has a product with this barcode.
     */
    @Query("SELECT ose FROM OrganizationStoreEntity ose WHERE ose.products.barCode = :barCode AND ose.store.storeKeyId = :storeKeyId")
    OrganizationStoreEntity findByProductsBarCodeAndStore(@Param("barCode") String barCode, @Param("storeKeyId") Integer storeKeyId);

    /**
     * Returns links in the store where both the link and the product have the given status,
     * leaving out the product itself, that share a category or the brand. The LEFT JOIN keeps
     * products without categories reachable through the brand, and DISTINCT removes repeats when
     * several categories match.
     */
    @Query("SELECT DISTINCT ose FROM OrganizationStoreEntity ose JOIN ose.products p LEFT JOIN p.categories c"
            + " WHERE ose.store = :store AND ose.status = :status AND p.status = :status AND p.productId <> :productId"
            + " AND (c IN :categories OR p.brand = :brand)")
    List<OrganizationStoreEntity> findSimilarProducts(@Param("store") OrganizationStore store, @Param("status") short status,
            @Param("categories") List<CategoryManager> categories, @Param("brand") Brand brand, @Param("productId") Long productId);
}
