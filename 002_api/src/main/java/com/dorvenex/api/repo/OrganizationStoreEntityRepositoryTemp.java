/*
 * Provides the store-product link lookups for OrganizationStoreEntityTemp rows, which also
 * reference an Import, so links can be read by store, product or the Import they belong to.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Import;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreEntityTemp;
import com.dorvenex.api.entity.Products;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OrganizationStoreEntityRepositoryTemp extends JpaRepository<OrganizationStoreEntityTemp, Integer>, JpaSpecificationExecutor<OrganizationStoreEntityTemp> {
    List<OrganizationStoreEntityTemp> findByStore(OrganizationStore store);

    List<OrganizationStoreEntityTemp> findByStore_StoreKeyId(Integer storeKeyId);

    List<OrganizationStoreEntityTemp> findByStoreAndProductsIn(OrganizationStore store, List<Products> products);

    /**
     * Returns link entities, not ids, for the given product ids in the store.
     */
    @Query("SELECT ose FROM OrganizationStoreEntityTemp ose " +
            "JOIN ose.products p " +  // Ensure to join with the products table
            "WHERE ose.store = :store AND p.productId IN :productIds")
    List<OrganizationStoreEntityTemp> findProductIdsByStoreAndProductsIn(@Param("store") OrganizationStore store, @Param("productIds") List<Long> productIds);
    Optional<OrganizationStoreEntityTemp> findByStoreAndProducts(OrganizationStore store, Products products);

    List<OrganizationStoreEntityTemp> findByProducts(Products products);

    /**
     * Traverses the anImport association to return every row tied to that Import.
     */
    List<OrganizationStoreEntityTemp> findByAnImport(Import import1);
}
