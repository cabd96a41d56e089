/*
 * Finds coupons by store, organization or code, and checks code uniqueness while leaving out the
 * coupon being edited. Two JPQL queries select coupons that are not deleted, whose scope (country,
 * state, city or store, chosen by flagType) matches a location and whose validity window covers
 * the given dates. One of them keeps only coupons with no product or category limits, and the
 * other requires a product or category match. The methods share no state.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreCoupons;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OrganizationStoreCouponsRepository extends JpaRepository<OrganizationStoreCoupons, Long>, JpaSpecificationExecutor<OrganizationStoreCoupons> {
    List<OrganizationStoreCoupons> findByStore_StoreKeyId(Integer storeKeyId);

    List<OrganizationStoreCoupons> findByStore(OrganizationStore store);

    List<OrganizationStoreCoupons> findByOrganization(Organization organization);

    List<OrganizationStoreCoupons> findByCouponCode(String couponCode);

    OrganizationStoreCoupons findByCouponKeyId(long couponKeyId);

    /**
     * Gives an empty Optional when the organization has no such code; a duplicate code makes the
     * single-result lookup throw.
     */
    Optional<OrganizationStoreCoupons> findByCouponCodeAndOrganization(String couponCode, Organization organization);

    /**
     * Leaves out the coupon with the given id, so re-saving an unchanged coupon does not conflict
     * with itself.
     */
    boolean existsByCouponCodeAndOrganizationAndCouponKeyIdNot(String couponCode,Organization organization,long couponKeyId);


    /**
     * Gives null when the store has no coupon with this code.
     */
    OrganizationStoreCoupons findByCouponCodeAndStore(String couponCode, OrganizationStore organization);

    boolean existsByCouponCodeAndStoreAndCouponKeyIdNot(String couponCode, OrganizationStore store, Long couponKeyId);

    /**
     * A coupon matches only when both the city and the state are in its element collections.
     */
    @Query("SELECT c FROM OrganizationStoreCoupons c JOIN c.store s WHERE s.storeKeyId = :storeId AND :city MEMBER OF c.city AND :state MEMBER OF c.state")
    List<OrganizationStoreCoupons> findApplicableCoupons(@Param("storeId") Long storeId, @Param("city") String city, @Param("state") String state);

    boolean existsByCouponCodeAndAndOrganizationAndCouponKeyIdNot(String couponCode, Organization organization, Long couponKeyId);

    /**
     * Accepts coupons of either organization id. flagType decides which location test applies, and
     * a country coupon with no country set matches any country. The start date must be on or
     * before validFrom and the end date on or after validTill. IS EMPTY keeps only coupons with no
     * products and no categories.
     */
    @Query("SELECT DISTINCT c FROM OrganizationStoreCoupons c LEFT JOIN c.store s"
            + " WHERE (c.organization.organizationKeyId = :organizationId OR c.organization.organizationKeyId = :orgId)"
            + " AND ((c.flagType = 'country' AND (c.country IS NULL OR c.country = '' OR c.country = :country))"
            + " OR (c.flagType = 'state' AND :state MEMBER OF c.state)"
            + " OR (c.flagType = 'city' AND :city MEMBER OF c.city)"
            + " OR (c.flagType = 'store' AND s.storeKeyId = :storeKeyId))"
            + " AND c.couponStatus = :status AND c.deleted = false"
            + " AND c.couponStartDate <= :validFrom AND c.couponEndDate >= :validTill"
            + " AND c.product IS EMPTY AND c.categories IS EMPTY")
    List<OrganizationStoreCoupons> findCouponsByAll(@Param("organizationId") Integer organizationId, @Param("orgId") Integer orgId,
            @Param("country") String country, @Param("state") String state, @Param("city") String city,
            @Param("storeKeyId") Integer storeKeyId, @Param("status") short status,
            @Param("validFrom") Date validFrom, @Param("validTill") Date validTill);

    /**
     * Uses the same scope, status and date tests, but a coupon qualifies only through the given
     * product or a listed category. The LEFT JOINs repeat a coupon once per product and category,
     * and DISTINCT collapses those repeats.
     */
    @Query("SELECT DISTINCT c FROM OrganizationStoreCoupons c LEFT JOIN c.store s LEFT JOIN c.product p LEFT JOIN c.categories cat"
            + " WHERE (c.organization.organizationKeyId = :organizationId OR c.organization.organizationKeyId = :orgId)"
            + " AND ((c.flagType = 'country' AND (c.country IS NULL OR c.country = '' OR c.country = :country))"
            + " OR (c.flagType = 'state' AND :state MEMBER OF c.state)"
            + " OR (c.flagType = 'city' AND :city MEMBER OF c.city)"
            + " OR (c.flagType = 'store' AND s.storeKeyId = :storeKeyId))"
            + " AND c.couponStatus = :status AND c.deleted = false"
            + " AND c.couponStartDate <= :validFrom AND c.couponEndDate >= :validTill"
            + " AND (p.productId = :productId OR cat IN :categoriesList)")
    List<OrganizationStoreCoupons> findCouponsByAllAndProductOrCategories(@Param("organizationId") Integer organizationId,
            @Param("orgId") Integer orgId, @Param("country") String country, @Param("state") String state,
            @Param("city") String city, @Param("storeKeyId") Integer storeKeyId, @Param("status") short status,
            @Param("validFrom") Date validFrom, @Param("validTill") Date validTill, @Param("productId") Long productId,
            @Param("categoriesList") List<String> categoriesList);
}
