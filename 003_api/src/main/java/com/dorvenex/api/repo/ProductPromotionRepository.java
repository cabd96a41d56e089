/*
 * Reads ProductPromotion rows through Spring Data derived finders, one JPQL query and a set of
 * native SQL queries. The native queries share one filter: organization_id must equal either
 * passed id or 1, status must equal the passed status, valid_from must be on or before validFrom,
 * and valid_till on or after validTill. On top of that filter they test a scope (store, city,
 * state or country), and some also test the product or its categories. Store, city, state, product
 * and category links sit in join tables, so queries that LEFT JOIN several of them use DISTINCT or
 * GROUP BY to fold repeated rows. The single-result variants end in LIMIT 1, either after a
 * priority ranking or with no ordering.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.ProductPromotion;
import com.dorvenex.api.entity.Products;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Promotion ids are Integer. JpaSpecificationExecutor also lets callers filter with Criteria
 * specifications besides the fixed queries declared here.
 */
public interface ProductPromotionRepository extends JpaRepository<ProductPromotion, Integer>, JpaSpecificationExecutor<ProductPromotion> {
    /**
     * Follows the store association to its storeKeyId, so no OrganizationStore entity has to be
     * loaded first. No status or date filter is applied.
     */
    List<ProductPromotion> findByStore_StoreKeyId(Integer storeKeyId);
    /**
     * Compares against the store entity itself. Like the key-based finder, it keeps inactive and
     * expired promotions.
     */
    List<ProductPromotion> findByStore(OrganizationStore store);
    /**
     * Exact match on the status value. The JPQL category query below treats -1 as a status to
     * exclude, and this finder makes no such exception.
     */
    List<ProductPromotion> findByStatus(Short status);
    /**
     * Gives an empty Optional when the organization has no promotion with the code. Spring Data
     * throws IncorrectResultSizeDataAccessException when more than one matches.
     */
    Optional<ProductPromotion> findByPromotionCodeAndOrganization(String promotionCode, Organization organization);
    /**
     * True only when a promotion other than promotionId in the same organization already uses the
     * code. A promotion saved again under its own code is therefore not reported as a clash.
     */
    boolean existsByPromotionCodeAndOrganizationAndPromotionIdNot(String promotionCode, Organization organization, Integer promotionId);
    /**
     * Scoped to a store rather than an organization. It returns null when nothing matches and
     * throws when several rows do.
     */
    ProductPromotion findByPromotionCodeAndStore(String promotionCode, OrganizationStore store);
    /**
     * Counts the promotions linked to the store key without loading them.
     */
    int countByStore_StoreKeyId(Long storeKeyId);
    /**
     * Matches on the product entity with no status, date or scope filter.
     */
    List<ProductPromotion> findByProduct(Products product);
    /**
     * Both conditions must hold: the store key reached through store, and the product id reached
     * through product.
     */
    List<ProductPromotion> findByStore_StoreKeyIdAndProduct_ProductId(Integer storeKeyId, Long productId);

    /**
     * Joins each promotion to its store and to its categories collection, so a promotion yields
     * one row per category and DISTINCT folds them back. The argument is wrapped in %, which makes
     * the test a substring match: 'Tea' matches a category 'Green Tea'. Promotions with status -1
     * are left out.
     */
    @Query("SELECT DISTINCT pp FROM ProductPromotion pp JOIN pp.store s JOIN pp.categories c WHERE s = :store AND c LIKE CONCAT('%', :category, '%') AND pp.status != -1")
    List<ProductPromotion> findByStoreAndCategory(@Param("store") OrganizationStore store, @Param("category") String category);

    /**
     * Unlike the JPQL query above, this compares each category exactly against the list elements
     * and applies no status filter.
     */
    List<ProductPromotion> findByStoreAndCategoriesIn(OrganizationStore store, List<String> productCategories);

    /**
     * The joins are LEFT, but the WHERE tests on ps.store_key_id and on pp or ppc drop any row
     * without a store link or a product or category hit. For example, a promotion with two product
     * rows and three category rows makes six joined rows, and DISTINCT returns it once. A null
     * productId never equals pp.product_id, so in that case only the categories can match. Passing
     * the same instant as validFrom and validTill finds promotions running at that instant.
     */
    @Query(value = "SELECT DISTINCT p.* FROM promotion p " +
            "LEFT JOIN promotion_store ps ON p.promotion_id = ps.promotion_id " +
            "LEFT JOIN promotion_product pp ON p.promotion_id = pp.promotion_id " +
            "LEFT JOIN promotion_product_categories ppc ON p.promotion_id = ppc.promotionId " +
            "WHERE " +
            "(p.organization_id = :organizationId OR p.organization_id = :orgId OR p.organization_id=1 ) AND " +
            "ps.store_key_id = :storeKeyId AND " +
            "p.flag_type = :flagType AND " +
            "(pp.product_id = :productId OR ppc.categories IN (:categoriesList)) AND " +
            "p.status = :status AND " +
            "p.valid_from <= :validFrom AND p.valid_till >= :validTill",
            nativeQuery = true)
    List<ProductPromotion> findPromotionsByStoreAndProductOrCategories(
            @Param("organizationId") Integer organizationId,
            @Param("orgId") Integer orgId,
            @Param("storeKeyId") Integer storeKeyId,
            @Param("flagType") String flagType,
            @Param("status") Short status,
            @Param("validFrom") Date validFrom,
            @Param("validTill") Date validTill,
            @Param("productId") Long productId,
            @Param("categoriesList") List<String> categoriesList);


    /**
     * Same filter as the store variant, but the scope comes from promotion_city rows whose city
     * equals the argument. DISTINCT also folds the rows multiplied by several city links.
     */
    @Query(value = "SELECT DISTINCT p.* FROM promotion p " +
            "LEFT JOIN promotion_product pp ON p.promotion_id = pp.promotion_id " +
            "LEFT JOIN promotion_product_categories ppc ON p.promotion_id = ppc.promotionId " +
            "LEFT JOIN promotion_city ps ON ps.promotionId = p.promotion_id " +
            "WHERE " +
            "(p.organization_id = :organizationId OR p.organization_id = :orgId OR p.organization_id=1) AND " +
            "ps.city = :city AND " +
            "p.flag_type = :flagType AND " +
            "(pp.product_id = :productId OR ppc.categories IN (:categoriesList)) AND " +
            "p.status = :status AND " +
            "p.valid_from <= :validFrom AND p.valid_till >= :validTill",
            nativeQuery = true)
    List<ProductPromotion> findPromotionsByCityAndProductOrCategories(
            @Param("organizationId") Integer organizationId,
            @Param("orgId") Integer orgId,
            @Param("city") String city,
            @Param("flagType") String flagType,
            @Param("status") Short status,
            @Param("validFrom") Date validFrom,
            @Param("validTill") Date validTill,
            @Param("productId") Long productId,
            @Param("categoriesList") List<String> categoriesList);


    /**
     * State counterpart of the city query: the scope comes from promotion_state rows. Product,
     * category, status and date tests are the same.
     */
    @Query(value = "SELECT DISTINCT p.* FROM promotion p " +
            "LEFT JOIN promotion_product pp ON p.promotion_id = pp.promotion_id " +
            "LEFT JOIN promotion_product_categories ppc ON p.promotion_id = ppc.promotionId " +
            "LEFT JOIN promotion_state ps ON ps.promotionId = p.promotion_id " +
            "WHERE(p.organization_id = :organizationId OR p.organization_id = :orgId OR p.organization_id=1) AND " +
            "ps.state = :state AND " +
            "p.flag_type = :flagType AND p.status = :status AND " +
            "(pp.product_id = :productId OR ppc.categories IN (:categoriesList)) AND " +
            "p.valid_from <= :validFrom AND p.valid_till >= :validTill",
            nativeQuery = true)
    List<ProductPromotion> findPromotionsByStateAndProductOrCategories(
            @Param("organizationId") Integer organizationId,
            @Param("orgId") Integer orgId,
            @Param("state") String state,
            @Param("flagType") String flagType,
            @Param("status") Short status,
            @Param("validFrom") Date validFrom,
            @Param("validTill") Date validTill,
            @Param("productId") Long productId,
            @Param("categoriesList") List<String> categoriesList);


    /**
     * Country is a column on promotion itself, so no scope join is needed. The product and
     * category joins still repeat rows, and DISTINCT removes the repeats.
     */
    @Query(value = "SELECT DISTINCT p.* FROM promotion p " +
            "LEFT JOIN promotion_product pp ON p.promotion_id = pp.promotion_id " +
            "LEFT JOIN promotion_product_categories ppc ON p.promotion_id = ppc.promotionId " +
            "WHERE " +
            "(p.organization_id = :organizationId OR p.organization_id = :orgId OR p.organization_id=1) AND " +
            "p.country = :country AND " +
            "p.flag_type = :flagType AND " +
            "(pp.product_id = :productId OR ppc.categories IN (:categoriesList)) AND " +
            "p.status = :status AND " +
            "p.valid_from <= :validFrom AND p.valid_till >= :validTill",
            nativeQuery = true)
    List<ProductPromotion> findPromotionsByCountryAndProductOrCategories(
            @Param("organizationId") Integer organizationId,
            @Param("orgId") Integer orgId,
            @Param("country") String country,
            @Param("flagType") String flagType,
            @Param("status") Short status,
            @Param("validFrom") Date validFrom,
            @Param("validTill") Date validTill,
            @Param("productId") Long productId,
            @Param("categoriesList") List<String> categoriesList);


    /**
     * Nothing is joined, so each qualifying promotion appears once without DISTINCT. No product or
     * category condition applies.
     */
    @Query(value = "SELECT p.* FROM promotion p " +
            "WHERE " +
            "(p.organization_id = :organizationId OR p.organization_id = :orgId  OR p.organization_id=1  ) AND " +
            "p.country = :country AND " +
            "p.flag_type = :flagType AND " +
            "p.status = :status AND " +
            "p.valid_from <= :validFrom AND p.valid_till >= :validTill",
            nativeQuery = true)
    List<ProductPromotion> findPromotionsByCountry(
            @Param("organizationId") Integer organizationId,
            @Param("orgId") Integer orgId,
            @Param("country") String country,
            @Param("flagType") String flagType,
            @Param("status") Short status,
            @Param("validFrom") Date validFrom,
            @Param("validTill") Date validTill);


    /**
     * Testing the city through an IN subquery instead of a join keeps one row per promotion. A
     * null city makes the IN test unknown, so the promotion is dropped.
     */
    @Query(value = "SELECT p.* FROM promotion p " +
            "WHERE " +
            "(p.organization_id = :organizationId OR p.organization_id = :orgId  OR p.organization_id=1  ) AND " +
            ":city IN (SELECT city FROM promotion_city WHERE promotionId = p.promotion_id) AND " + // Ensure 'city' exactly matches ':city'
            "p.flag_type = :flagType AND " +
            "p.status = :status AND " +
            "p.valid_from <= :validFrom AND p.valid_till >= :validTill",
            nativeQuery = true)
    List<ProductPromotion> findPromotionsByCity(
            @Param("organizationId") Integer organizationId,
            @Param("orgId") Integer orgId,
            @Param("city") String city,
            @Param("flagType") String flagType,
            @Param("status") Short status,
            @Param("validFrom") Date validFrom,
            @Param("validTill") Date validTill);

    /**
     * Inner join with no DISTINCT, so a promotion is returned once per promotion_store row that
     * carries the store key.
     */
    @Query(value = "SELECT p.* FROM promotion p " +
            "JOIN promotion_store ps ON p.promotion_id = ps.promotion_id " +
            "WHERE " +
            "(p.organization_id = :organizationId OR p.organization_id = :orgId OR p.organization_id=1 ) AND " +
            "ps.store_key_id = :storeKeyId AND " +
            "p.flag_type = :flagType AND " +
            "p.status = :status AND " +
            "p.valid_from <= :validFrom AND p.valid_till >= :validTill",
            nativeQuery = true)
    List<ProductPromotion> findPromotionsByStore(
            @Param("organizationId") Integer organizationId,
            @Param("orgId") Integer orgId,
            @Param("storeKeyId") Integer storeKeyId,
            @Param("flagType") String flagType,
            @Param("status") Short status,
            @Param("validFrom") Date validFrom,
            @Param("validTill") Date validTill);


    /**
     * Same subquery approach as the city finder: equality through IN, one row per promotion, and a
     * null state matches nothing.
     */
    @Query(value = "SELECT p.* FROM promotion p " +
            "WHERE " +
            "(p.organization_id = :organizationId OR p.organization_id = :orgId  OR p.organization_id=1  )AND " +
            ":state IN (SELECT state FROM promotion_state WHERE promotionId = p.promotion_id) AND " + // Ensure 'state' exactly matches ':state'
            "p.flag_type = :flagType AND " +
            "p.status = :status AND " +
            "p.valid_from <= :validFrom AND p.valid_till >= :validTill",
            nativeQuery = true)
    List<ProductPromotion> findPromotionsByStates(
            @Param("organizationId") Integer organizationId,
            @Param("orgId") Integer orgId,
            @Param("state") String state,
            @Param("flagType") String flagType,
            @Param("status") Short status,
            @Param("validFrom") Date validFrom,
            @Param("validTill") Date validTill);


    /**
     * Matches any scope whose flag_type equals the level that matched, for example country match
     * only counts when flag_type is 'country'. The IS NULL branch admits promotions with neither a
     * product nor a category link. GROUP BY p.promotion_id with p.* relies on the database
     * accepting non-aggregated columns.
     */
    @Query(value = "SELECT DISTINCT p.* FROM promotion p " +
        "LEFT JOIN promotion_product pp ON p.promotion_id = pp.promotion_id " +
        "LEFT JOIN promotion_product_categories ppc ON p.promotion_id = ppc.promotionId " +
        "LEFT JOIN promotion_state ps ON ps.promotionId = p.promotion_id " +
        "LEFT JOIN promotion_city pc ON pc.promotionId = p.promotion_id " +
        "LEFT JOIN promotion_store pss ON p.promotion_id = pss.promotion_id " +
        "WHERE (p.organization_id = :organizationId OR p.organization_id = :orgId OR p.organization_id = 1) AND " +
        "((p.country = :country AND p.flag_type = 'country') OR " +
        "(ps.state = :state AND p.flag_type = 'state') OR " +
        "(pc.city = :city AND p.flag_type = 'city') OR " + 
        "(pss.store_key_id = :storeKeyId AND p.flag_type = 'store')) AND " +
        "(pp.product_id = :productId OR ppc.categories IN (:categoriesList) " +
        "OR (pp.product_id IS NULL AND ppc.categories IS NULL)) AND " +
        "p.status = :status AND " +
        "p.valid_from <= :validFrom AND p.valid_till >= :validTill " + 
        "GROUP BY p.promotion_id",
        nativeQuery = true)
    List<ProductPromotion> findPromotionsByCountryAndStateProductOrCategories(
            @Param("organizationId") Integer organizationId,
            @Param("orgId") Integer orgId,
            @Param("country") String country, 
            @Param("state") String state,
            @Param("city") String city,
            @Param("storeKeyId") Integer storeKeyId,
            @Param("status") Short status,
            @Param("validFrom") Date validFrom,
            @Param("validTill") Date validTill,
            @Param("productId") Long productId,
            @Param("categoriesList") List<String> categoriesList);


    /**
     * Ranks each joined row: product 1, category 2, store 3, city 4, state 5, country 6. The
     * lowest rank wins and LIMIT 1 returns at most one promotion. A promotion with any product or
     * category row never gets 3 to 6. Ties within a rank have no defined
     * order.
     */
    @Query(value = "SELECT * FROM ( " +
        "  SELECT DISTINCT p.*, " +
        "         CASE " +
        "             WHEN pp.product_id = :productId THEN 1 " +
        "             WHEN ppc.categories IN (:categoriesList) THEN 2 " +
        "             WHEN pp.product_id IS NULL AND ppc.categories IS NULL AND pss.store_key_id = :storeKeyId THEN 3 " +
        "             WHEN pp.product_id IS NULL AND ppc.categories IS NULL AND pc.city = :city THEN 4 " +
        "             WHEN pp.product_id IS NULL AND ppc.categories IS NULL AND ps.state = :state THEN 5 " +
        "             WHEN pp.product_id IS NULL AND ppc.categories IS NULL AND p.country = :country THEN 6 " +
        "             ELSE 999 " +
        "         END AS priority " +
        "  FROM promotion p " +
        "  LEFT JOIN promotion_product pp ON p.promotion_id = pp.promotion_id " +
        "  LEFT JOIN promotion_product_categories ppc ON p.promotion_id = ppc.promotionId " +
        "  LEFT JOIN promotion_store pss ON p.promotion_id = pss.promotion_id " +
        "  LEFT JOIN promotion_city pc ON pc.promotionId = p.promotion_id " +
        "  LEFT JOIN promotion_state ps ON ps.promotionId = p.promotion_id " +
        "  WHERE (p.organization_id = :organizationId OR p.organization_id = :orgId OR p.organization_id = 1) " +
        "    AND p.status = :status " +
        "    AND p.valid_from <= :validFrom " +
        "    AND p.valid_till >= :validTill " +
        ") AS promo " +
        "WHERE promo.priority < 999 " +
        "ORDER BY promo.priority ASC " +
        "LIMIT 1",
        nativeQuery = true)
    Optional<ProductPromotion> findPromotionInPriorityOrder(
            @Param("organizationId") Integer organizationId,
            @Param("orgId") Integer orgId,
            @Param("city") String city,
            @Param("state") String state,
            @Param("country") String country,  
            @Param("storeKeyId") Integer storeKeyId,
            @Param("status") Short status,
            @Param("validFrom") Date validFrom,
            @Param("validTill") Date validTill,
            @Param("productId") Long productId,
            @Param("categoriesList") List<String> categoriesList);

        
        /**
         * Ranks only product (1) and category (2), with no store, city, state, country or
         * flag_type test. A promotion linked to the product beats one matched only by category,
         * and rows matching neither get 999 and are filtered out. LIMIT 1 gives at most one
         * result, and nothing orders promotions of equal rank. With a null productId and no
         * category hit, the result is an empty Optional.
         */
        @Query(value = "SELECT * FROM ( " +
            "  SELECT DISTINCT p.*, " +
            "         CASE " +
            "             WHEN pp.product_id = :productId THEN 1 " +
            "             WHEN ppc.categories IN (:categoriesList) THEN 2 " +
            "             ELSE 999 " +
            "         END AS priority " +
            "  FROM promotion p " +
            "  LEFT JOIN promotion_product pp ON p.promotion_id = pp.promotion_id " +
            "  LEFT JOIN promotion_product_categories ppc ON p.promotion_id = ppc.promotionId " +
          
            "  WHERE (p.organization_id = :organizationId OR p.organization_id = :orgId OR p.organization_id = 1) " +
            "    AND p.status = :status " +
            "    AND p.valid_from <= :validFrom " +
            "    AND p.valid_till >= :validTill " +
            ") AS promo " +
            "WHERE promo.priority < 999 " +
            "ORDER BY promo.priority ASC " +
            "LIMIT 1",
            nativeQuery = true)
        Optional<ProductPromotion> findPromotionByProductOrCategory(
                @Param("organizationId") Integer organizationId,
                @Param("orgId") Integer orgId,
                @Param("status") Short status,
                @Param("validFrom") Date validFrom,
                @Param("validTill") Date validTill,
                @Param("productId") Long productId,
                @Param("categoriesList") List<String> categoriesList);
                

    /**
     * A null country, state, city or storeKeyId matches no promotion of that scope.
     */
    @Query(value = "SELECT p.* FROM promotion p " +
            "LEFT JOIN promotion_product pp ON p.promotion_id = pp.promotion_id " +
            "LEFT JOIN promotion_product_categories ppc ON p.promotion_id = ppc.promotionId " +
            "LEFT JOIN promotion_state ps ON ps.promotionId = p.promotion_id " +
            "LEFT JOIN promotion_city pc ON pc.promotionId = p.promotion_id " +
            "LEFT JOIN promotion_store pss ON p.promotion_id = pss.promotion_id " +
            "WHERE (p.organization_id = :organizationId OR p.organization_id = :orgId OR p.organization_id = 1) AND " +
            "((p.country = :country AND p.flag_type = 'country') OR " +
            "(ps.state = :state AND p.flag_type = 'state') OR " +
            "(pc.city = :city AND p.flag_type = 'city') OR " +
            "(pss.store_key_id = :storeKeyId AND p.flag_type = 'store')) AND " +
            "p.status = :status AND " +
            "p.valid_from <= :validFrom AND p.valid_till >= :validTill " +
            "GROUP BY p.promotion_id",
        nativeQuery = true)
List<ProductPromotion> findPromotionsByAll(
        @Param("organizationId") Integer organizationId,
        @Param("orgId") Integer orgId,
        @Param("country") String country, 
        @Param("state") String state,
        @Param("city") String city,
        @Param("storeKeyId") Integer storeKeyId,
        @Param("status") Short status,
        @Param("validFrom") Date validFrom,
        @Param("validTill") Date validTill);



        /**
         * Uses the same filter as the list query that pairs each scope with its own flag_type
         * literal, including promotions without product or category links. GROUP BY keeps one row
         * per promotion, and LIMIT 1 keeps one of those. With no ORDER BY, which promotion comes
         * back when several qualify is not defined. No match gives an empty Optional.
         */
        @Query(value = "SELECT DISTINCT p.* FROM promotion p " +
        "LEFT JOIN promotion_product pp ON p.promotion_id = pp.promotion_id " +
        "LEFT JOIN promotion_product_categories ppc ON p.promotion_id = ppc.promotionId " +
        "LEFT JOIN promotion_state ps ON ps.promotionId = p.promotion_id " +
        "LEFT JOIN promotion_city pc ON pc.promotionId = p.promotion_id " +
        "LEFT JOIN promotion_store pss ON p.promotion_id = pss.promotion_id " +
        "WHERE (p.organization_id = :organizationId OR p.organization_id = :orgId OR p.organization_id = 1) AND " +
        "((p.country = :country AND p.flag_type = 'country') OR " +
        "(ps.state = :state AND p.flag_type = 'state') OR " +
        "(pc.city = :city AND p.flag_type = 'city') OR " + 
        "(pss.store_key_id = :storeKeyId AND p.flag_type = 'store')) AND " +
        "(pp.product_id = :productId OR ppc.categories IN (:categoriesList) " +
        "OR (pp.product_id IS NULL AND ppc.categories IS NULL)) AND " +
        "p.status = :status AND " +
        "p.valid_from <= :validFrom AND p.valid_till >= :validTill " + 
        "GROUP BY p.promotion_id LIMIT 1",
        nativeQuery = true)
    Optional<ProductPromotion> findPromotionsByCountryOrStateProductOrCategories(@Param("organizationId") Integer organizationId,
    @Param("orgId") Integer orgId,
    @Param("country") String country,  // Country is included here
    @Param("state") String state,
    @Param("city") String city,
    @Param("storeKeyId") Integer storeKeyId,
    @Param("status") Short status,
    @Param("validFrom") Date validFrom,
    @Param("validTill") Date validTill,
    @Param("productId") Long productId,
    @Param("categoriesList") List<String> categoriesList);



}
