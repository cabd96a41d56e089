/*
 * Spring Data JPA repository for OrganizationStore rows keyed by Integer, where most lookups are
 * derived queries built from the method name and the rest are explicit JPQL or native queries. A
 * store belongs to an organization and may also point to a second organization through merchantId,
 * so several queries match either link. Many lookups take a status short, and the hand-written
 * counts read status -1 as left out, 1 as active and 0 as inactive. JpaSpecificationExecutor adds
 * dynamic criteria queries alongside these fixed ones.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OrganizationStoreRepository extends JpaRepository<OrganizationStore, Integer>,
		JpaSpecificationExecutor<OrganizationStore> {
	
	static List<OrganizationStore> findAllById(List<Long> storeIds) {
		return null;
	}
	/**
	 * Walks organization.organizationKeyId and storeKeyId; as a plain single-entity return it
	 * yields null when nothing matches and throws if more than one row matches.
	 */
	OrganizationStore findByOrganizationOrganizationKeyIdAndStoreKeyId(Integer organizationKeyId, Integer storeKeyId);

	/**
	 * Matches a store whose owning organization or whose merchantId is the given organization, so
	 * one organization sees both the stores it owns and those where it is the merchant.
	 */
	@Query("SELECT os FROM OrganizationStore os WHERE os.organization = :organization OR os.merchantId = :organization")
	List<OrganizationStore> findByOrganizationOrMerchantId(@Param("organization") Organization organization);


	List<OrganizationStore> findByStoreUniqueName(String storeUniqueName);

	OrganizationStore findByStoreUniqueNameAndOrganization(String storeUniqueName, Organization organization);
	
	/**
	 * Reports whether another store in the same organization already uses this unique name,
	 * skipping the store with storeKeyId, so saving a store under its own current name is not a
	 * clash.
	 */
	boolean existsByStoreUniqueNameAndOrganizationAndStoreKeyIdNot(String storeUniqueName, Organization organization, int storeKeyId);

	/**
	 * Loads the stores for a list of storeKeyId values in one IN query; ids with no row are simply
	 * absent from the result.
	 */
	List<OrganizationStore> findAllByStoreKeyIdIn(List<Long> storeIds);
	/**
	 * Status is excluded with <>, so passing -1 returns every store of the organization except
	 * those marked -1.
	 */
	List<OrganizationStore> findByOrganizationOrganizationKeyIdAndStatusNot(Integer organizationKeyId,
			short s);
	OrganizationStore findByOrganizationOrganizationKeyIdAndStoreUniqueName(Long organizationKeyId,
			String storeId);
	OrganizationStore findByOrganizationAndStoreUniqueName(Organization org, String storeUniqueName);
	List<OrganizationStore> findByStatusNot(short s);
	/**
	 * The city and state variants take lists matched with IN, the country variant a single value,
	 * and each also requires the organization and an exact status.
	 */
	List<OrganizationStore> findByOrganizationAndCityInAndStatus(Organization organizationStore,
			List<String> cityId, short s);
	List<OrganizationStore> findByOrganizationAndStateInAndStatus(Organization organizationStore,
			List<String> stateId, short s);
	List<OrganizationStore> findByOrganizationAndCountryAndStatus(Organization organizationStore,
			String countryId, short s);
	List<OrganizationStore> findByOrganizationAndStatus(Organization organizationStore, short s);
	/**
	 * Same derived query as the Integer overload further down; the parameter type just follows the
	 * key type the caller holds.
	 */
	List<OrganizationStore> findByOrganization_OrganizationKeyId(Long organizationId);
	
	@Query("SELECT o FROM OrganizationStore o WHERE o.organization.organizationKeyId = :organizationId")
	List<OrganizationStore> findByOrganizationId(@Param("organizationId") Long organizationId);

	/**
	 * Key-id form of the either-link rule: a store counts if the id matches its owning
	 * organization or its merchant organization.
	 */
	@Query("SELECT o FROM OrganizationStore o WHERE o.organization.organizationKeyId = :organizationId OR o.merchantId.organizationKeyId = :organizationId")
	List<OrganizationStore> findByOrganizationIdOrMerchantId(@Param("organizationId") Long organizationId);

	/**
	 * Name comparison ignores case, so "Store A" and "store a" find the same row.
	 */
	OrganizationStore findByOrganizationAndStoreUniqueNameIgnoreCase(Organization organization,
			String storeUniqueName);
	
    @Query("SELECT s FROM OrganizationStore s WHERE s.id = :id")
	Optional<OrganizationStore> findById(@Param("id") Long storeId);
	
    /**
     * Native SQL on the organization_stores table that counts rows with exactly the given status.
     */
    @Query(value = "SELECT COUNT(*) FROM organization_stores os WHERE os.organization_key_id = :organizationKeyId AND os.status = :status", nativeQuery = true)
    Long countOrganizationStoreByOrganizationKeyIdAndStatus(Integer organizationKeyId, Short status);

    /**
     * JPQL counterpart that counts the organization's rows whose status differs from the given
     * one.
     */
    @Query("SELECT COUNT(os) FROM OrganizationStore os WHERE os.organization.organizationKeyId = :organizationKeyId AND os.status <> :status")
    Long countOrganizationStoreByOrganizationKeyIdAndStatusNot(Integer organizationKeyId, Short status);


	/**
	 * Optional form, so a miss gives an empty Optional rather than null.
	 */
	Optional<OrganizationStore> findByStoreKeyIdAndOrganization(Integer storeKeyId,
			Organization organization);
	/**
	 * Returns one page by the Pageable's page number, size and sort, and the Page also carries the
	 * total row count.
	 */
	Page<OrganizationStore> findByOrganization(Organization organization, Pageable pageable);
	List<OrganizationStore> findByStatus(Short status);
	List<OrganizationStore> findAllByOrganization(Organization organization);
	
	List<OrganizationStore> findByOrganizationOrganizationKeyIdAndStatus(
			Long organizationId, Short status);
	Optional<OrganizationStore> findByStoreKeyId(Long storeKeyId);
	/**
	 * Merchant-side versions of the region filters: these match only the merchantId link, not the
	 * owning organization.
	 */
	List<OrganizationStore> findByMerchantIdAndStatus(Organization merchantId, short s);
	List<OrganizationStore> findByMerchantIdAndCountryAndStatus(Organization merchantId, String country, short s);
	List<OrganizationStore> findByMerchantIdAndStateInAndStatus(Organization merchantId,
			List<String> states, short s);
	List<OrganizationStore> findByMerchantIdAndCityInAndStatus(Organization merchantId, List<String> cities,
			short s);
	
	/**
	 * Each store is counted once even when both links point to the organization, since the OR sits
	 * in a single WHERE; rows with status -1 are left out.
	 */
	@Query("SELECT COUNT(*) FROM OrganizationStore os WHERE (os.organization.organizationKeyId = :organizationKeyId OR os.merchantId.organizationKeyId = :organizationKeyId) AND os.status <> -1")
	Long countTotalOrganizationStoresByOrganizationKeyIdOrMerchantId(@Param("organizationKeyId") Integer organizationKeyId);

	/**
	 * Together with the inactive count below, stores with a status other than -1, 0 or 1 (say 2)
	 * show up only in the total, so total can exceed active plus inactive.
	 */
	@Query("SELECT COUNT(*) FROM OrganizationStore os WHERE (os.organization.organizationKeyId = :organizationKeyId OR os.merchantId.organizationKeyId = :organizationKeyId) AND os.status = 1")
	Long countActiveOrganizationStoresByOrganizationKeyIdOrMerchantId(@Param("organizationKeyId") Integer organizationKeyId);

	@Query("SELECT COUNT(*) FROM OrganizationStore os WHERE (os.organization.organizationKeyId = :organizationKeyId OR os.merchantId.organizationKeyId = :organizationKeyId) AND os.status = 0")
	Long countInactiveOrganizationStoresByOrganizationKeyIdOrMerchantId(@Param("organizationKeyId") Integer organizationKeyId);

	/**
	 * List form of the total count: same either-link rule, status -1 excluded.
	 */
	@Query("SELECT os FROM OrganizationStore os WHERE (os.organization.organizationKeyId = :organizationId OR os.merchantId.organizationKeyId = :organizationId)"
			+ "AND os.status <> -1")
	List<OrganizationStore> findStoresByOrganizationOrMerchant(@Param("organizationId") Integer organizationId);
	
	@Query("SELECT os FROM OrganizationStore os WHERE (os.organization.organizationKeyId = :organizationKeyId OR os.merchantId.organizationKeyId = :organizationKeyId)AND os.state IN :states")
	List<OrganizationStore> findByOrganization_OrganizationKeyIdAndStateIn(@Param("organizationKeyId") Long organizationKeyId,
	        @Param("states") List<String> states);

	/**
	 * Returns every row with no paging and no status filter.
	 */
	List<OrganizationStore> findAll();
	
	List<OrganizationStore> findByOrganization_OrganizationKeyId(Integer organizationId);

	/**
	 * The conditions are joined with AND, so a store must match both a listed state and a listed
	 * city as well as the status.
	 */
	List<OrganizationStore> findByStateInAndCityInAndStatus(List<String> stateItems, List<String> cityItems,Short status);

	// Filter by State
	List<OrganizationStore> findByStateInAndStatus(List<String> stateItems, Short status);

	// Filter by City
	List<OrganizationStore> findByCityInAndStatus(List<String> cityItems, Short status);

	// Filter by State and Organization
	List<OrganizationStore> findByStateInAndOrganization_OrganizationKeyIdAndStatus(List<String> stateItems, Integer organizationId, Short status);

	// Filter by City and Organization
	List<OrganizationStore> findByCityInAndOrganization_OrganizationKeyIdAndStatus(List<String> cityItems, Integer organizationId, Short status);
	
	// Filter by organization
	List<OrganizationStore> findByOrganization_OrganizationKeyIdAndStatus(Integer organizationId, Short status);

	// Filter by State, City, and Organization
	List<OrganizationStore> findByStateInAndCityInAndOrganization_OrganizationKeyIdAndStatus(List<String> stateItems, List<String> cityItems, Integer organizationId, Short status);

	/**
	 * Keeps stores of the given status that have a display name and whose organization has a
	 * display name and a type other than 0, and whose subscription ends after the current database
	 * time or is flagged infinite; a null subscriptionValidTill drops the store even when
	 * infinitePlan is true.
	 */
	@Query("SELECT os FROM OrganizationStore os JOIN os.organization o WHERE os.status = :status AND os.storeDisplayName IS NOT NULL"
			+ " AND o.organizationType <> 0 AND o.displayName IS NOT NULL AND o.subscriptionValidTill IS NOT NULL"
			+ " AND (o.subscriptionValidTill > CURRENT_TIMESTAMP OR o.infinitePlan = true)")
	List<OrganizationStore> findValidOrganizationStores(@Param("status") short status);

}
