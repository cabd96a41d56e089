/*
 * Declares role management: listing by search text, creation, deletion and renaming by int role
 * id, and reading and replacing a role's access levels as a list of DTOs.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.PlatformRoleAccessLevelDto;
import com.dorvenex.api.dto.PlatformRolesDTO;
import com.dorvenex.api.dto.PlatformRolesGetDto;

import java.util.List;

public interface PlatformRoleService {

	List<PlatformRolesGetDto> getAllOrgRoles(String search);

	String createPlatformRole(PlatformRolesDTO platformRolesDTO);

	void deletePlatformRole(int roleId);

	List<PlatformRoleAccessLevelDto> getPlatformRoleAccessLevelDtoByRole(int id);

	String updatePlatformRoleAccessLevelDtoByRole(List<PlatformRoleAccessLevelDto> platformRoleAccessLevelDtos);

	void updatePlatformRoleName(PlatformRolesDTO platformRolesDTO, int roleId);
}
