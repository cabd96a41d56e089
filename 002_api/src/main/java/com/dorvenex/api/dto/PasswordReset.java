/*
 * Carries an email, an otp string, and a new password with its repeat.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PasswordReset {

	private String email;
	private String otp;
	private String newPassword;
	private String confirmNewPassword;
}
