/*
 * Exposes REST endpoints under /api/role for listing, creating, renaming and deleting platform
 * roles, and for reading and replacing role access levels. Every handler hands its input straight
 * to PlatformRoleService, which does the real work. The controller only shapes HTTP responses,
 * wrapping service results or fixed confirmation strings in 200 OK. The one rule applied here is
 * in the access-level read, where an empty result becomes a ResourceNotFoundException instead of
 * an empty list.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.PlatformRoleAccessLevelDto;
import com.dorvenex.api.dto.PlatformRolesDTO;
import com.dorvenex.api.dto.PlatformRolesGetDto;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.service.PlatformRoleService;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/role")
public class PlatformRolecontroller {

    private final PlatformRoleService platformRoleService;

    @GetMapping("/all")
    public ResponseEntity<List<PlatformRolesGetDto>> getAllOrgRoles(@RequestParam(value = "search", required = false) String search) {
        return ResponseEntity.ok(platformRoleService.getAllOrgRoles(search));
    }

    @PostMapping
    public ResponseEntity<String> createPlatformRole(@RequestBody PlatformRolesDTO roleName) {
        String result = platformRoleService.createPlatformRole(roleName);
        return ResponseEntity.ok(result);
    }

    @DeleteMapping("/{roleId}")
    public ResponseEntity<String> deletePlatformRole(@PathVariable int roleId) {
        // The confirmation text is built only after the service call returns, so any exception it
        // throws propagates instead of producing the 200.
        platformRoleService.deletePlatformRole(roleId);
        return ResponseEntity.ok("Deleted Successfully");
    }

    @GetMapping("/{roleId}/access-level")
    public ResponseEntity<List<PlatformRoleAccessLevelDto>> getRoleAccessLevels(@PathVariable int roleId) {
        List<PlatformRoleAccessLevelDto> accessLevelDtos = platformRoleService.getPlatformRoleAccessLevelDtoByRole(roleId);
        // An empty list counts as not found, e.g. GET /api/role/99/access-level with no rows
        // throws rather than answering with [].
        if (!accessLevelDtos.isEmpty()) {
            return ResponseEntity.ok(accessLevelDtos);
        } else {
            throw new ResourceNotFoundException("Access levels not found for role with ID " + roleId);
        }
    }

    @PutMapping("/access-level")
    public ResponseEntity<String> updateRoleAccessLevels(@RequestBody List<PlatformRoleAccessLevelDto> platformRoleAccessLevelDtos) {
        String result = platformRoleService.updatePlatformRoleAccessLevelDtoByRole(platformRoleAccessLevelDtos);
        return ResponseEntity.ok(result);
    }

    @PatchMapping("/update-role/{roleId}")
    public ResponseEntity<String> updatePlatformRole(@RequestBody PlatformRolesDTO platformRolesDTO , @PathVariable("roleId") int roleId) {
        platformRoleService.updatePlatformRoleName(platformRolesDTO , roleId);
        return ResponseEntity.ok("updated  sucessfully");
    }

    public PlatformRolecontroller(final PlatformRoleService platformRoleService) {
        this.platformRoleService = platformRoleService;
    }
}
