/*
 * Exercises customer sign-in and account endpoints over HTTP, then checks both the JSON replies
 * and what the repositories hold afterwards. OTP tests send a code, read the stored code back
 * through storedOtp, and validate wrong and right codes against it. Tests that need a customer
 * take a number from newMobileNumber and sign it in with customerToken before looking the user up
 * by that number. Refusals checked here usually come back as a body with status 0 and a message,
 * while a missing or revoked token gives HTTP 403.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import com.dorvenex.api.entity.OTP;
import com.dorvenex.api.entity.SessionHistory;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.repo.SessionHistoryRepository;
import com.dorvenex.api.repo.UserRepository;

class CustomerSignInTest extends ApiTestBase {

	@Autowired
	UserRepository userRepository;
	@Autowired
	SessionHistoryRepository sessionHistoryRepository;

	@Test
	void ipAnswersTheCallersAddress() {
		// The test client calls the server over loopback, so the address echoed back is the IPv4
		// loopback address.
		assertThat(rest.getForEntity("/ip", String.class).getBody()).isEqualTo("127.0.0.1");
	}

	@Test
	void preLoginTokenNeedsTheApiSecret() {
		assertThat(preLoginToken()).startsWith("Bearer ");

		// A wrong X-API-KEY is refused in the body with status 0, and the reply carries no APIKey
		// header.
		HttpHeaders wrongKey = new HttpHeaders();
		wrongKey.set("X-API-KEY", "wrong");
		ResponseEntity<Map> refused = call(HttpMethod.POST, "/api/auth/GeneratePreLoginToken", null, wrongKey, Map.class);
		assertThat(refused.getHeaders().containsKey("APIKey")).isFalse();
		assertThat(refused.getBody()).containsEntry("status", 0).containsEntry("message", "APIKey is InValid");
	}

	@Test
	void otpSignInReturnsABearerTokenAndRefusesAWrongOtp() {
		String mobileNumber = newMobileNumber();
		sendOtp(mobileNumber);
		ResponseEntity<Map> resent = call(HttpMethod.POST, "/api/auth/sendOTP/resend",
				Map.of("mobileNumber", mobileNumber, "ipAddress", "127.0.0.1"), null, Map.class);
		assertThat(resent.getBody()).containsEntry("status", 1);

		String otp = storedOtp(mobileNumber);
		// Picks a code that always differs from the stored one: "4321" if the stored OTP is
		// "1234", otherwise "1234".
		String wrongOtp = otp.equals("1234") ? "4321" : "1234";
		// The wrong attempt comes first, and the right code still validates afterwards, so one
		// miss does not use the OTP up.
		assertThat(validateOtp(mobileNumber, wrongOtp).getBody()).containsEntry("status", 0)
				.containsEntry("message", "Invalid OTP");

		ResponseEntity<Map> validated = validateOtp(mobileNumber, otp);
		assertThat(validated.getHeaders().getFirst("Authorization")).startsWith("Bearer ");
		assertThat(validated.getBody()).containsEntry("mobileNumber", mobileNumber).containsEntry("status", 1);
		// The customer row exists only after a successful validation, with a CHACUS-prefixed
		// customer id and the userKeyId that the reply returned.
		User user = userRepository.findByMobileNumber(mobileNumber).orElseThrow();
		assertThat(user.getCusUniqueId()).startsWith("CHACUS");
		assertThat(validated.getBody()).containsEntry("userKeyId", user.getUserKeyId());
		// an OTP is used once
		assertThat(validateOtp(mobileNumber, otp).getBody()).containsEntry("status", 0);
	}

	@Test
	void fiveWrongCodesUseTheOtpUp() {
		String mobileNumber = newMobileNumber();
		sendOtp(mobileNumber);
		String otp = storedOtp(mobileNumber);
		String wrongOtp = otp.equals("1234") ? "4321" : "1234";
		// Five misses in a row, after which the correct code gets the same "Invalid OTP" reply, so
		// the response doesn't tell a used-up code from a wrong one.
		for (int i = 0; i < 5; i++) {
			validateOtp(mobileNumber, wrongOtp);
		}
		assertThat(validateOtp(mobileNumber, otp).getBody()).containsEntry("status", 0)
				.containsEntry("message", "Invalid OTP");
	}

	@Test
	void aBlockedCustomerGetsNoResentOtp() {
		String mobileNumber = newMobileNumber();
		customerToken(mobileNumber);
		User user = userRepository.findByMobileNumber(mobileNumber).orElseThrow();
		user.setStatus(User.UserStatus.BLOCKED);
		userRepository.save(user);
		// The expiry of the first stored OTP row is moved five minutes into the past, so the
		// resend is asked for with no live code and the refusal below comes from the block.
		OTP last = otpRepository.findByMobileNumber(mobileNumber).orElseThrow().get(0);
		last.setExpiryTime(LocalDateTime.now().minusMinutes(5));
		otpRepository.save(last);

		ResponseEntity<Map> resent = call(HttpMethod.POST, "/api/auth/sendOTP/resend",
				Map.of("mobileNumber", mobileNumber, "ipAddress", "127.0.0.1"), null, Map.class);
		assertThat(resent.getBody()).containsEntry("status", 0);
		assertThat((String) resent.getBody().get("message")).contains("has been blocked");
	}

	@Test
	void protectedEndpointsNeedAValidTokenOfTheRightUser() {
		// Both a missing token and a malformed one end in HTTP 403 before any body is produced.
		assertThat(rest.getForEntity("/api/users", String.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
		assertThat(call(HttpMethod.GET, "/api/users", null, bearer("not-a-token"), String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);

		String mobileNumber = newMobileNumber();
		String token = customerToken(mobileNumber);
		Integer userKeyId = userRepository.findByMobileNumber(mobileNumber).orElseThrow().getUserKeyId();
		ResponseEntity<Map> profile = call(HttpMethod.GET, "/api/users/" + userKeyId + "/get-profile-info", null,
				bearer(token), Map.class);
		assertThat(profile.getBody()).containsEntry("mobileNumber", mobileNumber);

		// The second customer's profile, read with the first customer's token, is refused in the
		// body ("Access denied…") rather than with an HTTP error status.
		Integer otherUserKeyId = userRepository.findByMobileNumber(signedInUser()).orElseThrow().getUserKeyId();
		ResponseEntity<Map> foreign = call(HttpMethod.GET, "/api/users/" + otherUserKeyId + "/get-profile-info", null,
				bearer(token), Map.class);
		assertThat(foreign.getBody()).containsEntry("status", 0);
		assertThat((String) foreign.getBody().get("message")).startsWith("Access denied");
	}

	@Test
	void customerManagesTheAccount() {
		String mobileNumber = newMobileNumber();
		String token = customerToken(mobileNumber);
		Integer userKeyId = userRepository.findByMobileNumber(mobileNumber).orElseThrow().getUserKeyId();

		// The user list is read with a customer token and must include that customer's own number.
		ResponseEntity<List> all = call(HttpMethod.GET, "/api/users", null, bearer(token), List.class);
		assertThat(all.getBody()).anySatisfy(u -> assertThat(((Map<?, ?>) u).get("mobileNumber")).isEqualTo(mobileNumber));

		String createdNumber = newMobileNumber();
		ResponseEntity<Map> created = call(HttpMethod.POST, "/api/users",
				Map.of("mobileNumber", createdNumber, "displayName", "Created"), bearer(token), Map.class);
		assertThat(created.getBody()).containsEntry("mobileNumber", createdNumber).containsEntry("displayName", "Created");
		// A create with the mobile number "123" is refused with status 0 instead of being saved.
		assertThat(call(HttpMethod.POST, "/api/users", Map.of("mobileNumber", "123"), bearer(token), Map.class).getBody())
				.containsEntry("status", 0);

		ResponseEntity<Map> updated = call(HttpMethod.PUT, "/api/users/" + userKeyId,
				Map.of("mobileNumber", mobileNumber, "displayName", "Asha", "emailId", "asha@example.com"), bearer(token),
				Map.class);
		assertThat(updated.getBody()).containsEntry("status", 1);
		assertThat(userRepository.findById(userKeyId).orElseThrow().getDisplayName()).isEqualTo("Asha");

		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		// ByteArrayResource has no filename by default, and without one the part is not sent as a
		// file; the override names it face.png.
		form.add("image", new ByteArrayResource(new byte[] { 1, 2, 3 }) {
			@Override
			public String getFilename() {
				return "face.png";
			}
		});
		HttpHeaders multipart = bearer(token);
		multipart.setContentType(MediaType.MULTIPART_FORM_DATA);
		assertThat(call(HttpMethod.PUT, "/api/users/image/" + userKeyId, form, multipart, Map.class).getBody())
				.containsEntry("status", 1);
		// The stored URL holds the staff profile image path, and the profile reply below keeps the
		// uploaded file name.
		assertThat(userRepository.findById(userKeyId).orElseThrow().getImageURL()).contains("/images/staffprofile/");

		ResponseEntity<Map> profile = call(HttpMethod.GET, "/api/users/" + userKeyId + "/get-profile-info", null,
				bearer(token), Map.class);
		assertThat(profile.getBody()).containsEntry("displayName", "Asha").containsEntry("emailId", "asha@example.com");
		assertThat((String) profile.getBody().get("imageURL")).contains("face.png");

		// Cancelling keeps the row and marks it INACTIVE, while the DELETE further down removes
		// the created user's row entirely.
		ResponseEntity<Map> cancelled = call(HttpMethod.DELETE, "/api/users/" + userKeyId + "/cancel-account", null,
				bearer(token), Map.class);
		assertThat(cancelled.getBody()).containsEntry("status", 1);
		assertThat(userRepository.findById(userKeyId).orElseThrow().getStatus()).isEqualTo(User.UserStatus.INACTIVE);

		Integer createdKeyId = (Integer) created.getBody().get("userKeyId");
		assertThat(call(HttpMethod.DELETE, "/api/users/" + createdKeyId, null, bearer(token), String.class).getBody())
				.isEqualTo("User is Deleted successfully");
		assertThat(userRepository.findById(createdKeyId)).isEmpty();
	}

	@Test
	void logoutClosesTheSessionAndRevokesTheToken() {
		String mobileNumber = newMobileNumber();
		String token = customerToken(mobileNumber);
		User user = userRepository.findByMobileNumber(mobileNumber).orElseThrow();

		ResponseEntity<Map> loggedOut = call(HttpMethod.POST, "/api/users/logout", null, bearer(token), Map.class);
		assertThat(loggedOut.getBody()).containsEntry("status", 1);
		// The newest session is taken to be the last one in the list, and logout sets its logout
		// time.
		List<SessionHistory> sessions = sessionHistoryRepository.findByUser(user);
		assertThat(sessions.get(sessions.size() - 1).getLogoutDateTime()).isNotNull();

		// The same token is refused after logout, so logging out revokes the token, not just the
		// session record.
		assertThat(call(HttpMethod.GET, "/api/users", null, bearer(token), String.class).getStatusCode())
				.isEqualTo(HttpStatus.FORBIDDEN);
	}

	/**
	 * Signs in a second customer and returns its number, giving a user whose data the first
	 * customer's token must not reach.
	 */
	private String signedInUser() {
		String other = newMobileNumber();
		customerToken(other);
		return other;
	}
}
