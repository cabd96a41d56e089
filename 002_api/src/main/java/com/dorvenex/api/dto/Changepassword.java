/*
 * Carries an id and email with the old password, the new one and its repeat; nothing in this class
 * checks them.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Changepassword {

	private Long id;
	private String email;
	private String oldPassword;
	private String newPassword;
	private String confirmNewPassword;
}
