/*
 * Looks up and counts Organization rows through a Spring Data JPA repository keyed by Integer.
 * Derived finders match single fields, and the exists...Not methods check whether some other
 * organization already holds a name or email, leaving out the one being edited. JPQL and native
 * queries count or page organizations by status, type, state, city and search text. The methods
 * share no state.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Organization;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OrganizationRepository extends JpaRepository<Organization,Integer>,JpaSpecificationExecutor<Organization> {

    List<Organization> findByPrimaryEmailId(String primaryEmailId);
    List<Organization> findByOrganizationName(String organizationName);
    Organization findByOrganizationKeyId(Integer organizationKeyId);
    /**
     * True only when a different organization has this name, so an organization being updated does
     * not conflict with its own name.
     */
    boolean existsByOrganizationNameAndOrganizationKeyIdNot(String organizationName, int organizationKeyId);
    List<Organization> findByOrganizationKeyIdAndPrimaryEmailId(Integer organizationKeyId,String primaryEmialId);

    /**
     * Spring Data's Between is inclusive, so organizations created exactly at either bound are
     * counted.
     */
    long countByCreatedOnBetween(LocalDateTime createdOnAfter, LocalDateTime createdOnBefore);


    boolean existsByPrimaryEmailIdAndOrganizationKeyIdNot(String primaryEmailId, int organizationKeyId);


    @Query("SELECT COUNT(o) FROM Organization o WHERE o.status = :status AND o.organizationType <> :type")
    Long countOrganizationsByStatus(@Param("status") short status, @Param("type") short type);

    /**
     * Excludes a single status; the countOrganization variant below takes a list and drops
     * organizations in any listed status.
     */
    @Query("SELECT COUNT(o) FROM Organization o WHERE  o.organizationType <> :type AND o.status <> :status")
    Long countOrganizations(@Param("type") short type, @Param("status") short status);


    @Query("SELECT COUNT(o) FROM Organization o WHERE o.organizationType <> :type AND o.status NOT IN :status")
    Long countOrganization(@Param("type") short type, @Param("status") List<Short> status);

    /**
     * Type 0 is always excluded, and a null state list turns the state filter off.
     */
    @Query("SELECT COUNT(o) FROM Organization o WHERE o.status = :status AND o.organizationType <> 0 AND (:state IS NULL OR o.state IN (:state))")
    long countActiveOrganizations(@Param("status") short status, @Param("state") List<String> state);


    /**
     * Each row holds organizationKeyId, organizationName, organizationType, primaryEmailId and
     * daysAgo in that order; daysAgo is the day count from createdOn to today, e.g. 3 for an
     * organization created three days ago.
     */
    @Query(value = "    SELECT\n" +
            "        o.organizationKeyId AS organizationKeyId,\n" +
            "        o.organizationName AS organizationName,\n" +
            "        o.organizationType AS organizationType,\n" +
            "        o.primaryEmailId AS primaryEmailId,\n" +
            "        DATEDIFF(CURRENT_DATE, o.createdOn) AS daysAgo\n" +
            "    FROM\n" +
            "        organizations o\n" +
            "    WHERE\n" +
            "        o.status = 24\n",
            nativeQuery = true)
    List<Object[]> findOrganizationsWithStatus24();


    /**
     * A null parameter switches its filter off; search is a case-insensitive contains match on
     * name, display name, city or email. LEFT JOINs keep organizations without a subscription
     * unless subscriptionName is given, since a null s.name fails that comparison. Pageable
     * supplies page, size and sort.
     */
    @Query("""
    SELECT o
    FROM Organization o
    LEFT JOIN o.organizationSubscription os
    LEFT JOIN os.subscription s
    WHERE (:search IS NULL OR LOWER(o.organizationName) LIKE LOWER(CONCAT('%', :search, '%'))
           OR LOWER(o.displayName) LIKE LOWER(CONCAT('%', :search, '%'))
           OR LOWER(o.city) LIKE LOWER(CONCAT('%', :search, '%'))
           OR LOWER(o.primaryEmailId) LIKE LOWER(CONCAT('%', :search, '%')))
    AND (:organizationType IS NULL OR o.organizationType = :organizationType)
    AND o.organizationType <> 0
    AND o.status NOT IN (-1, 24, 21, 10,30)
    AND (:status IS NULL OR o.status = :status)
    AND (:subscriptionName IS NULL OR LOWER(s.name) = LOWER(:subscriptionName))
""")
    Page<Organization> filterOrganizations(
            @Param("search") String search,
            @Param("organizationType") Short organizationType,
            @Param("status") Short status,
            @Param("subscriptionName") String subscriptionName,
            Pageable pageable
    );
    List<Organization> findByManufactureOrgAndStatus(Organization manufactureOrg, short status);

    /**
     * Status is fixed at 1; a null state returns all organizations with that status.
     */
    @Query("SELECT o FROM Organization o WHERE o.status = 1 AND (:state IS NULL OR o.state = :state)")
    List<Organization> findByState(@Param("state") String state);

    /**
     * The state and city filters are each skipped independently when null.
     */
    @Query("SELECT o FROM Organization o WHERE o.status = 1 AND (:state IS NULL OR o.state = :state) AND (:city IS NULL OR o.city = :city)")
    List<Organization> findByStateAndCity(@Param("state") String state, @Param("city") String city);

    List<Organization> findByStatus(short status);
}
