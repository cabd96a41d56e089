/*
 * Spring Data JPA repository with Integer keys; its one derived finder lists every
 * PlatformUserPermission row linked to the given user.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.PlatformUserPermission;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The menu permissions stored for a platform user.
 */
public interface PlatformUserPermissionRepository extends JpaRepository<PlatformUserPermission, Integer> {

    List<PlatformUserPermission> findByPlatformUser(PlatformUser platformUser);
}
