/*
 * Carries a user's names, email, username, mobile number, password and its repeat, plus an
 * organization id, store ids, role ids and a default-profile flag.
 */
package com.dorvenex.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PlatformUserCreate {

	private String firstName;
	private String lastName;
	private String email;
	private String username;
	private String mobileNumber;
	private String password;
	private String confirmPassword;
	private Integer organizationKeyId;
	private List<Integer> storeKeyId;
	private List<Integer> roles;
	private Boolean setDefaultProfile;
}
