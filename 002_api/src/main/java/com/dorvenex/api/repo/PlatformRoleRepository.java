/*
 * Spring Data JPA repository for PlatformRole rows with Integer keys. Derived finders list an
 * organization's roles by status and check for a name clash on create. JPQL queries handle the
 * same clash check on update and pick a single role by name when several rows match.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.PlatformRole;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PlatformRoleRepository extends JpaRepository<PlatformRole, Integer> {

    List<PlatformRole> findByOrganizationAndStatusNot(Organization organization, short status);

    boolean existsByRoleNameAndOrganization(String roleName, Organization organization);

    /**
     * Returns true when another role in the same organization already uses the name; the role with
     * the given key is left out, so an update may keep its own name. COUNT never yields null, so
     * the CASE always gives a boolean.
     */
    @Query("SELECT CASE WHEN COUNT(r) > 0 THEN true ELSE false END FROM PlatformRole r "
            + "WHERE r.roleName = :roleName AND r.organization = :organization AND r.pRoleKeyId <> :roleKeyId")
    boolean existsByRoleNameAndOrganizationAndRoleKeyIdNot(@Param("roleName") String roleName,
            @Param("organization") Organization organization, @Param("roleKeyId") Long roleKeyId);

    /** Several organizations may hold a role of this type and name; the oldest one is returned. */
    @Query("SELECT r FROM PlatformRole r WHERE r.organizationType = :organizationType AND r.roleName = :roleName "
            + "ORDER BY r.pRoleKeyId LIMIT 1")
    PlatformRole findByOrganizationTypeAndRoleName(@Param("organizationType") Short organizationType,
            @Param("roleName") String roleName);

    /** Several roles may share this name; the oldest one is returned. */
    @Query("SELECT r FROM PlatformRole r WHERE r.roleName = :roleName ORDER BY r.pRoleKeyId LIMIT 1")
    Optional<PlatformRole> findByRoleName(@Param("roleName") String roleName);
}
