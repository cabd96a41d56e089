/*
 * Spring Data JPA repository for PlatformRoleFeatures rows with Integer keys; its two derived
 * finders list the features of one organization type or of one feature group.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.PlatformRoleFeatures;
import com.dorvenex.api.entity.PlatformRoleFeaturesGroup;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PlatformRoleFeaturesRepository extends JpaRepository<PlatformRoleFeatures, Integer> {

    List<PlatformRoleFeatures> findByOrgType(Short orgType);

    List<PlatformRoleFeatures> findByPlatformRoleFeaturesGroup(PlatformRoleFeaturesGroup platformRoleFeaturesGroup);
}
