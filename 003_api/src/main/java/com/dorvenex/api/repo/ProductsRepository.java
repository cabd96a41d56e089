/*
 * Looks up Products by bar code, product code and organization, and checks bar code and SKU
 * uniqueness within an organization. It also finds the products that every store in a given set
 * carries.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.Products;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProductsRepository extends JpaRepository<Products, Long> {

    /**
     * Not scoped to an organization. It returns null when no product has the bar code and throws
     * when several do.
     */
    Products findByBarCode(String barCode);

    /**
     * Also unscoped, with the same null-or-exception behavior as the bar code lookup.
     */
    Products findByProductCode(String productCode);

    List<Products> findByOrganization(Organization organization);

    /**
     * Scoped to one organization; no match gives an empty Optional.
     */
    Optional<Products> findByProductCodeAndOrganization(String productCode, Organization organization);

    /**
     * True when a different product, identified by product code, in the same organization already
     * has this bar code. A product's own bar code is therefore never counted as a clash with
     * itself.
     */
    boolean existsByBarCodeAndOrganizationAndProductCodeNot(String barCode, Organization organization, String productCode);

    /**
     * Same rule as the bar code check, applied to the SKU.
     */
    boolean existsBySkuAndOrganizationAndProductCodeNot(String sku, Organization organization, String productCode);

    /**
     * Products linked to every one of the given stores; storeCount is the number of distinct store ids.
     */
    @Query("SELECT p FROM Products p WHERE p.productId IN ("
            + "SELECT ose.products.productId FROM OrganizationStoreEntity ose WHERE ose.store.storeKeyId IN :storeIds "
            + "GROUP BY ose.products.productId HAVING COUNT(DISTINCT ose.store.storeKeyId) = :storeCount)")
    List<Products> findCommonProductsByStores(@Param("storeIds") List<Integer> storeIds, @Param("storeCount") long storeCount);
}
