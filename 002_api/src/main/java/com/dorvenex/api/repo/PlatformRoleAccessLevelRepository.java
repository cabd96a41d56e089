/*
 * Fetches the access levels of a platform role: all of them, or the one for a given feature,
 * matched either by entity or by feature name ignoring case.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformRoleAccessLevel;
import com.dorvenex.api.entity.PlatformRoleFeatures;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PlatformRoleAccessLevelRepository extends JpaRepository<PlatformRoleAccessLevel, Long> {

    List<PlatformRoleAccessLevel> findByPlatformRole(PlatformRole platformRole);

    Optional<PlatformRoleAccessLevel> findByPlatformRoleAndRoleFeatures(PlatformRole platformRole,
            PlatformRoleFeatures roleFeatures);

    /**
     * The nested path compares the feature's name case-insensitively; if more than one row
     * matches, Spring Data throws instead of returning an Optional.
     */
    Optional<PlatformRoleAccessLevel> findByPlatformRoleAndRoleFeatures_FeatureNameIgnoreCase(PlatformRole platformRole,
            String featureName);
}
