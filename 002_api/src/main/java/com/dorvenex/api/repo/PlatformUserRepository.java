/*
 * Spring Data JPA repository and Specification executor for PlatformUser rows with Long keys.
 * Derived finders look users up by email, username, organization, store or role, and the
 * deletedFalse variants skip soft-deleted users. JPQL queries join the roles or store association
 * and use DISTINCT so each user comes back once. The admin queries gather the live admins of a set
 * of organizations, cities or states.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformUser;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PlatformUserRepository extends JpaRepository<PlatformUser, Long>, JpaSpecificationExecutor<PlatformUser> {

    List<PlatformUser> findByEmail(String email);

    /**
     * Because the result is Optional, Spring Data throws IncorrectResultSizeDataAccessException
     * when more than one row matches instead of picking one.
     */
    Optional<PlatformUser> findByEmailAndSetDefaultProfile(String email, boolean setDefaultProfile);

    /**
     * A row matches when either field equals its argument, so one call catches a clash on email or
     * on username.
     */
    List<PlatformUser> findByEmailOrUsername(String email, String username);

    List<PlatformUser> findByUsername(String username);

    List<PlatformUser> findByUserType(String userType);

    List<PlatformUser> findByOrganization(Organization organization);

    List<PlatformUser> findByOrganizationAndDeletedFalse(Organization organization);

    List<PlatformUser> findByOrganizationAndEmail(Organization organization, String email);

    Optional<PlatformUser> findByOrganizationAndDeletedFalseAndEmail(Organization organization, String email);

    List<PlatformUser> findByOrganizationAndUsername(Organization organization, String username);

    Optional<PlatformUser> findByOrganizationAndAdmin(Organization organization, boolean admin);

    /**
     * Derived across the roles collection, it returns the live user of the store who holds that
     * role; a second match makes this Optional lookup throw.
     */
    Optional<PlatformUser> findByOrganizationStoreAndRolesAndDeletedFalse(OrganizationStore organizationStore, PlatformRole role);

    /**
     * The underscore steps into organizationStore, so rows match on the store's storeKeyId within
     * the given list.
     */
    List<PlatformUser> findByOrganizationStore_StoreKeyIdInAndDeletedFalse(List<Integer> storeKeyIds);

    @Query("SELECT DISTINCT u FROM PlatformUser u JOIN u.roles r WHERE r.roleName = :roleName")
    List<PlatformUser> findByRoleName(@Param("roleName") String roleName);

    @Query("SELECT DISTINCT u FROM PlatformUser u JOIN u.roles r "
            + "WHERE u.organization.organizationKeyId = :organizationKeyId AND r.roleName = :roleName")
    List<PlatformUser> findByOrganizationAndRole(@Param("organizationKeyId") Integer organizationKeyId,
            @Param("roleName") String roleName);

    /**
     * A user holding two of the listed roles is joined twice, and DISTINCT folds those rows back
     * into one.
     */
    @Query("SELECT DISTINCT u FROM PlatformUser u JOIN u.roles r "
            + "WHERE u.organization.organizationKeyId = :organizationKeyId AND r.roleName IN :roleNames AND u.deleted = false")
    List<PlatformUser> findByOrganizationAndInRole(@Param("organizationKeyId") Integer organizationKeyId,
            @Param("roleNames") List<String> roleNames);

    /**
     * This filters on the city of the user's store, not of the organization, and users with no
     * store drop out because the JPQL join is inner.
     */
    @Query("SELECT DISTINCT u FROM PlatformUser u JOIN u.organizationStore s "
            + "WHERE u.organization.organizationKeyId = :organizationKeyId AND s.city IN :cities AND u.deleted = false")
    List<PlatformUser> findByOrganizationAndInCity(@Param("organizationKeyId") Integer organizationKeyId,
            @Param("cities") List<String> cities);

    @Query("SELECT DISTINCT u FROM PlatformUser u JOIN u.organizationStore s "
            + "WHERE u.organization.organizationKeyId = :organizationKeyId AND s.state IN :states AND u.deleted = false")
    List<PlatformUser> findByOrganizationAndInState(@Param("organizationKeyId") Integer organizationKeyId,
            @Param("states") List<String> states);

    /**
     * There is no DISTINCT because no collection is joined; an organization with several live
     * admins yields each of them.
     */
    @Query("SELECT u FROM PlatformUser u "
            + "WHERE u.organization.organizationKeyId IN :organizationKeyIds AND u.admin = true AND u.deleted = false")
    List<PlatformUser> findByOrganizationInAndAdmin(@Param("organizationKeyIds") List<Integer> organizationKeyIds);

    /**
     * This query and the next match on the organization's own city or state, unlike the
     * store-based queries above.
     */
    @Query("SELECT u FROM PlatformUser u WHERE u.organization.city IN :cities AND u.admin = true AND u.deleted = false")
    List<PlatformUser> findByAdminAndInCity(@Param("cities") List<String> cities);

    @Query("SELECT u FROM PlatformUser u WHERE u.organization.state IN :states AND u.admin = true AND u.deleted = false")
    List<PlatformUser> findByAdminAndInState(@Param("states") List<String> states);
}
