/*
 * Reads platform role feature groups filtered by organization type; a null orgType matches rows
 * whose orgType is null.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.PlatformRoleFeaturesGroup;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PlatformRoleFeaturesGroupRepository extends JpaRepository<PlatformRoleFeaturesGroup, Integer> {

    List<PlatformRoleFeaturesGroup> findByOrgType(Short orgType);
}
