/*
 * Holds a platform user's account, organization, role and permission data, with Lombok generating
 * accessors, equality and both constructors.
 */
package com.dorvenex.api.dto;

import com.dorvenex.api.entity.PlatformRole;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The all-arguments constructor follows field declaration order, so reordering fields reorders its
 * parameters.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PlatformUserDTO {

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

    private List<OrganizationStoreDropDown> organizationStore;

    /**
     * Empty under the no-arguments constructor; the all-arguments one replaces it with the passed
     * value.
     */
    private List<PlatformRole> roles = new ArrayList<>();

    private String imageURL;

    /**
     * Boxed, so it can be null, unlike the primitive flags that default to false.
     */
    private Boolean addStore;

    private List<Permission> permissions;

    private String logoURL;

}
