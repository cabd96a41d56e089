/*
 * Holds the personal and login fields of PlatformUserCreate without its organization, store, role
 * and default-profile fields.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PlatformUserCreateDTO {

	private String firstName;
	private String lastName;
	private String email;
	private String username;
	private String mobileNumber;
	private String password;
	private String confirmPassword;
}
