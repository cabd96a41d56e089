/*
 * Combines the profile fields of a user with an int status and a message, so one object carries
 * both the user data and the outcome.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ValidateOTPDTO {
	private Integer userKeyId;
	private String mobileNumber;
	private String displayName;
	private String emailId;
	private String imageURL;
	private int status;
	private String message;
}
