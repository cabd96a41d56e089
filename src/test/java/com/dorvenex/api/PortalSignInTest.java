/*
 * Drives the portal sign-in endpoint for a fresh merchant administrator and checks what a
 * successful sign-in returns and records, how the issued token is checked and then revoked, and
 * the error body for each refusal. A successful body is a list holding the user with permissions,
 * with the bearer token in the Authorization header; refusals come back as a map with status 0 and
 * a message.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import com.dorvenex.api.entity.AuditLog;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.repo.AuditLogRepository;

class PortalSignInTest extends PortalTestBase {

	@Autowired
	AuditLogRepository auditLogRepository;

	@Test
	void signInAnswersPermissionsAndAToken() {
		PlatformUser admin = merchantAdmin();
		ResponseEntity<Object> response = login(admin.getEmail(), PASSWORD);

		// The successful body is a list whose first element is the user map; the casts are
		// unchecked and rely on that shape.
		Map<String, Object> user = (Map<String, Object>) ((List<?>) response.getBody()).get(0);
		assertThat(user).containsEntry("email", admin.getEmail())
				.containsEntry("organizationKeyId", admin.getOrganization().getOrganizationKeyId())
				.containsEntry("addStore", true);
		// The single permission comes from the Staff feature that the base class grants to the
		// Administrator role.
		assertThat((List<Map<String, Object>>) user.get("permissions")).singleElement()
				.satisfies(p -> assertThat(p).containsEntry("title", "Staff").containsEntry("path", "/staff")
						.containsEntry("read", true).containsEntry("delete", false));

		// Query by example on action and user key: exactly one login audit row must exist, and its
		// IP is the loopback address.
		AuditLog probe = new AuditLog();
		probe.setAction("USER_LOGIN");
		probe.setEntityId(admin.getPUserKeyId());
		assertThat(auditLogRepository.findAll(Example.of(probe))).singleElement()
				.satisfies(a -> assertThat(a.getIpAddress()).isEqualTo("127.0.0.1"));

		// Seven characters strip the "Bearer " prefix.
		String token = response.getHeaders().getFirst("Authorization").substring(7);
		ResponseEntity<Map> checked = call(HttpMethod.GET, "/api/platform-user/jwt-checking", null, bearer(token), Map.class);
		assertThat(checked.getBody()).containsEntry("email", admin.getEmail()).containsEntry("userType", "Merchant");

		assertThat(call(HttpMethod.POST, "/api/platform-user/logout", null, bearer(token), String.class).getBody())
				.isEqualTo("Logged out successfully");
		// The same token is refused with 403 once logged out, so the server no longer accepts it.
		assertThat(call(HttpMethod.GET, "/api/platform-user/jwt-checking", null, bearer(token), Map.class)
				.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
	}

	@Test
	void signInRefusesWrongPasswordUnknownEmailLockedAccountAndExpiredSubscription() {
		PlatformUser admin = merchantAdmin();
		assertThat(login(admin.getEmail(), "wrong").getBody()).isEqualTo(Map.of("status", 0, "message",
				"Incorrect password. Please try again or reset your password if you've forgotten it."));
		// A random address that was never saved.
		assertThat(login(unique("nobody-") + "@shop.example", PASSWORD).getBody())
				.isEqualTo(Map.of("status", 0, "message", "This email is not registered in Dorvenex"));

		Organization organization = admin.getOrganization();
		// One minute in the past, so the subscription has just expired.
		organization.setSubscriptionValidTill(new Date(System.currentTimeMillis() - 60_000));
		organizationRepository.save(organization);
		assertThat(login(admin.getEmail(), PASSWORD).getBody())
				.isEqualTo(Map.of("status", 0, "message", "Your organization's subscription has expired."));

		// The subscription is still expired here, yet the locked-account message is expected, so
		// the deleted check wins over the subscription check.
		admin.setDeleted(true);
		platformUserRepository.save(admin);
		assertThat(login(admin.getEmail(), PASSWORD).getBody())
				.isEqualTo(Map.of("status", 0, "message", "Your account was locked: " + admin.getEmail()));
	}
}
