/*
 * Describes a user's profile and access: id, email and its verification, organization id, names
 * and Short type, personal names, image and logo URLs, PlatformRole entities and Permission
 * entries. emailVerified and setDefaultProfile are primitives defaulting to false, while addStore
 * is a nullable Boolean.
 */
package com.dorvenex.api.dto;

import com.dorvenex.api.entity.PlatformRole;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PlatformUserPermissionDTO {

	private Long pUserKeyId;
	private String email;
	private boolean emailVerified;
	private Date emailVerifiedTime;
	private Integer organizationKeyId;
	private String organizationName;
	private String organizationDisplayName;
	private Short organizationType;
	private boolean setDefaultProfile;
	private String username;
	private String mobileNumber;
	private String userType;
	private String firstName;
	private String lastName;
	private List<PlatformRole> roles;
	private String imageURL;
	private String logoURL;
	private Boolean addStore;
	private List<Permission> permissions;
}
