/*
 * Exercises the portal's password flows against the running API: a signed-in change by user id or
 * by email, and a forgotten-password reset through a mailed one-time code. Each test builds a
 * fresh merchant administrator through the base class, so no user or password state is shared
 * between tests. Answers are checked by their body text, and each change is confirmed by signing
 * in again with the old and new passwords.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.PlatformUser;

class PortalPasswordTest extends PortalTestBase {

	String changePassword(String url, PlatformUser user, String token, String oldPassword, String newPassword,
			String confirm) {
		// Map.of rejects null keys and values, so the user must already have a key id and an
		// email; a pair that does not match the token's user is refused, as the last check of the
		// first test shows.
		Map<String, Object> body = Map.of("id", user.getPUserKeyId(), "email", user.getEmail(), "oldPassword",
				oldPassword, "newPassword", newPassword, "confirmNewPassword", confirm);
		// Read as String so both error texts and the success text come back raw; errors are
		// matched with contains and success with isEqualTo.
		return call(HttpMethod.PUT, url, body, bearer(token), String.class).getBody();
	}

	@Test
	void changePasswordByIdAndByEmail() {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		String byId = "/api/platform-user/change-password";
		String byEmail = "/api/platform-user/change-password/email";

		// None of these three refusals changes the password, which is why the first successful
		// change can still give PASSWORD as the old one.
		assertThat(changePassword(byId, admin, token, "wrong", "New#1234", "New#1234")).contains("Invalid Old Password");
		assertThat(changePassword(byId, admin, token, PASSWORD, "New#1234", "Other#1234"))
				.contains("New password and confirm new password do not match");
		assertThat(changePassword(byEmail, admin, token, PASSWORD, PASSWORD, PASSWORD))
				.contains("Old password and new password should not be same password");

		assertThat(changePassword(byId, admin, token, PASSWORD, "New#1234", "New#1234"))
				.isEqualTo("Your password has been changed successfully");
		// The old password here is New#1234, because the change by id has already taken effect.
		assertThat(changePassword(byEmail, admin, token, "New#1234", "Newer#1234", "Newer#1234"))
				.isEqualTo("Your password has been changed successfully");
		// A Map body is a sign-in error and a List is the signed-in user, so only the latest
		// password still works.
		assertThat(login(admin.getEmail(), "New#1234").getBody()).isInstanceOf(Map.class);
		assertThat(login(admin.getEmail(), "Newer#1234").getBody()).isInstanceOf(List.class);

		// An admin of a separate organization; the first admin's token paired with this user's id
		// and email is refused.
		PlatformUser other = merchantAdmin();
		assertThat(changePassword(byId, other, token, PASSWORD, "New#1234", "New#1234")).contains(
				"Access denied: The provided credentials do not match the user associated with this token.");
	}

	@Test
	void forgottenPasswordIsResetWithTheMailedOtp() throws Exception {
		PlatformUser admin = merchantAdmin();
		String email = admin.getEmail();
		assertThat(call(HttpMethod.POST, "/api/platform-user/forgot-password", Map.of("email", email), null, Map.class)
				.getBody()).containsEntry("message", "OTP sent successfully. Please reset your password within 5 minutes.");
		// Takes the first six-digit number between strong tags in the one mail expected for this
		// address.
		Matcher mailed = Pattern.compile("<strong>(\\d{6})</strong>").matcher(mailTo(email, 1));
		assertThat(mailed.find()).isTrue();
		String otp = mailed.group(1);

		Map<String, String> reset = Map.of("email", email, "newPassword", "Reset#1234", "confirmNewPassword", "Reset#1234");
		// Resetting before the code has been verified is refused.
		assertThat(call(HttpMethod.POST, "/api/platform-user/reset-password", reset, null, Map.class).getBody())
				.containsEntry("message", "You have not verified the OTP for password reset.");
		// Picks whichever of two fixed codes differs from the mailed one, so the code sent is
		// certain to be wrong.
		String wrongOtp = otp.equals("000000") ? "111111" : "000000";
		assertThat(call(HttpMethod.POST, "/api/platform-user/otp", Map.of("email", email, "otp", wrongOtp), null,
				Map.class).getBody()).containsEntry("message", "Invalid OTP");
		assertThat(call(HttpMethod.POST, "/api/platform-user/otp", Map.of("email", email, "otp", otp), null, Map.class)
				.getBody()).containsEntry("message", "OTP verified successfully.");

		// The successful reset answers plain text, hence String here rather than Map.
		assertThat(call(HttpMethod.POST, "/api/platform-user/reset-password", reset, null, String.class).getBody())
				.isEqualTo("Password reset successfully.");
		assertThat(login(email, "Reset#1234").getBody()).isInstanceOf(List.class);
		// The reset clears the user's verified-OTP flag.
		assertThat(platformUserRepository.findById(admin.getPUserKeyId()).orElseThrow().isOtpVerified()).isFalse();
	}
}
