/*
 * Covers the staff user endpoints of the portal. Users are created and updated from multipart
 * forms, then read, listed with paging and search, and soft-deleted; the tests also check the
 * creation and deletion rules and the plan's staff limit. Further tests cover one email with
 * accounts in two organizations and the switch between them, role dropdowns that depend on the
 * caller's role, email validation, and per-user permissions. Users and roles are built with the
 * base helpers, and each call carries the bearer token from portalToken for the acting user.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.repo.OrganizationStoreRepository;

class PlatformUserTest extends PortalTestBase {

	@Autowired
	OrganizationStoreRepository storeRepository;

	/**
	 * The create and update endpoints read form fields, so the multipart content type is set on
	 * top of the bearer header.
	 */
	static HttpHeaders multipart(String token) {
		HttpHeaders headers = bearer(token);
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		return headers;
	}

	/**
	 * Each field holds one value. A null password leaves out both password fields, which is how
	 * the update call below sends its form.
	 */
	static MultiValueMap<String, Object> staffForm(Organization organization, PlatformRole role, String email,
			String password) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("firstName", "Asha");
		form.add("lastName", "Rao");
		form.add("email", email);
		form.add("username", unique("asha-"));
		form.add("mobileNumber", "9876543210");
		form.add("organizationKeyId", organization.getOrganizationKeyId());
		form.add("roles", role.getPRoleKeyId());
		if (password != null) {
			form.add("password", password);
			form.add("confirmPassword", password);
		}
		return form;
	}

	@Test
	void adminCreatesGetsUpdatesListsAndDeletesStaff() throws Exception {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		Organization organization = admin.getOrganization();
		PlatformRole staff = role(organization, "Staff");
		String email = unique("staff-") + "@shop.example";

		// The first account for an email comes back as a Merchant user with setDefaultProfile
		// true.
		Map<String, Object> created = call(HttpMethod.POST, "/api/platform-user/create",
				staffForm(organization, staff, email, "Pass#1234"), multipart(token), Map.class).getBody();
		assertThat(created).containsEntry("email", email).containsEntry("userType", "Merchant")
				.containsEntry("setDefaultProfile", true);
		// The id is read as a Number, so it works whether JSON gives an Integer or a Long.
		long id = ((Number) created.get("puserKeyId")).longValue();
		PlatformUser stored = platformUserRepository.findById(id).orElseThrow();
		// The password is stored encoded, so it is checked with passwordEncoder.matches rather
		// than by equality.
		assertThat(passwordEncoder.matches("Pass#1234", stored.getPassword())).isTrue();
		assertThat(stored.getCreatedBy()).isEqualTo(admin.getPUserKeyId());
		assertThat(stored.getRoles()).extracting(PlatformRole::getRoleName).containsExactly("Staff");
		assertThat(login(email, "Pass#1234").getBody()).isInstanceOf(List.class);
		// The credentials mail to the new user carries the password set in the form.
		assertThat(mailTo(email, 1)).contains("<b>Password:</b> Pass#1234");

		MultiValueMap<String, Object> update = staffForm(organization, staff, email, null);
		// set replaces the single value that staffForm added, so the form still has one firstName.
		update.set("firstName", "Asha Devi");
		assertThat(call(HttpMethod.PUT, "/api/platform-user/" + id, update, multipart(token), Map.class).getBody())
				.containsEntry("firstName", "Asha Devi");
		// The update records the signed-in administrator as modifiedBy.
		assertThat(platformUserRepository.findById(id).orElseThrow().getModifiedBy()).isEqualTo(admin.getPUserKeyId());
		assertThat(call(HttpMethod.GET, "/api/platform-user/" + id, null, bearer(token), Map.class).getBody())
				.containsEntry("firstName", "Asha Devi").containsEntry("organizationName", organization.getOrganizationName());

		// Pages start at 1, and the search on the email finds just this user.
		Map<String, Object> page = call(HttpMethod.GET, "/api/platform-user/all?pageNo=1&pageSize=5&search=" + email,
				null, bearer(token), Map.class).getBody();
		assertThat(page).containsEntry("totalElements", 1).containsEntry("pageNumber", 1);
		assertThat((List<Map<String, Object>>) page.get("data")).extracting(u -> u.get("email")).containsExactly(email);
		// The list without a search also counts one, so the calling administrator is not among the
		// listed staff.
		assertThat(call(HttpMethod.GET, "/api/platform-user/all?pageNo=1&pageSize=5", null, bearer(token), Map.class)
				.getBody()).containsEntry("totalElements", 1);

		// Soft delete keeps the row, sets the deleted flag and records deletedBy.
		assertThat(call(HttpMethod.DELETE, "/api/platform-user/soft-delete/" + id, null, bearer(token), String.class)
				.getBody()).isEqualTo("User with ID " + id + " deleted successfully");
		stored = platformUserRepository.findById(id).orElseThrow();
		assertThat(stored.isDeleted()).isTrue();
		assertThat(stored.getDeletedBy()).isEqualTo(admin.getPUserKeyId());
		assertThat(organizationSubscriptionRepository.findByOrganization(organization).get(0).getAddedStaff()).isEqualTo(-1);
		// Reading a deleted user answers with a message instead of the user.
		assertThat(call(HttpMethod.GET, "/api/platform-user/" + id, null, bearer(token), Map.class).getBody())
				.containsEntry("message", "Your account was deleted: " + email);
	}

	@Test
	void staffCreationAndDeletionRules() {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		Organization organization = admin.getOrganization();
		PlatformRole staff = role(organization, "Staff");

		// An email already used in the same organization is refused before any other check.
		MultiValueMap<String, Object> form = staffForm(organization, staff, admin.getEmail(), "Pass#1234");
		assertThat(call(HttpMethod.POST, "/api/platform-user/create", form, multipart(token), Map.class).getBody())
				.containsEntry("message", "Email is already registered in Your Organization.");
		form = staffForm(organization, staff, unique("staff-") + "@shop.example", "Pass#1234");
		// A five-digit mobile number fails the ten-digit rule.
		form.set("mobileNumber", "98765");
		assertThat(call(HttpMethod.POST, "/api/platform-user/create", form, multipart(token), Map.class).getBody())
				.containsEntry("message", "Incorrect phone number. Please provide a 10-digit mobile number.");
		form = staffForm(organization, staff, unique("staff-") + "@shop.example", "Pass#1234");
		form.set("confirmPassword", "Other#1234");
		assertThat(call(HttpMethod.POST, "/api/platform-user/create", form, multipart(token), Map.class).getBody())
				.containsEntry("message", "Password and confirm password do not match.");
		// With both password fields removed, the rule for empty passwords is reached.
		form.remove("password");
		form.remove("confirmPassword");
		assertThat(call(HttpMethod.POST, "/api/platform-user/create", form, multipart(token), Map.class).getBody())
				.containsEntry("message", "Password and confirm password must not be empty or null.");

		// the plan's staff limit counts staff, not coupons and promotions
		OrganizationSubscription plan = organizationSubscriptionRepository.findByOrganization(organization).get(0);
		// A staff limit of 1 with room for marketing: the first create fits and the second is
		// refused as 2 of 1.
		plan.setEligibleStaff(1L);
		plan.setEligibleMarketing(10L);
		organizationSubscriptionRepository.save(plan);
		form = staffForm(organization, staff, unique("staff-") + "@shop.example", "Pass#1234");
		assertThat(call(HttpMethod.POST, "/api/platform-user/create", form, multipart(token), Map.class).getBody())
				.containsKey("puserKeyId");
		form = staffForm(organization, staff, unique("staff-") + "@shop.example", "Pass#1234");
		assertThat(call(HttpMethod.POST, "/api/platform-user/create", form, multipart(token), Map.class).getBody())
				.containsEntry("message", "Your organization's subscription has exceeded the eligible user limit - 2/1.");
		// The plan is read again to see the stored counters: the refused create added nothing and
		// marketing is untouched.
		plan = organizationSubscriptionRepository.findByOrganization(organization).get(0);
		assertThat(List.of(plan.getAddedStaff(), plan.getAddedMarketing())).containsExactly(1L, 0L);

		// Deleting the organization's only Administrator is refused, and the row stays undeleted.
		assertThat(call(HttpMethod.DELETE, "/api/platform-user/soft-delete/" + admin.getPUserKeyId(), null,
				bearer(token), Map.class).getBody()).containsEntry("message",
						"You are the only Administrator in this organization, so we cannot delete the Administrator User.");
		assertThat(platformUserRepository.findById(admin.getPUserKeyId()).orElseThrow().isDeleted()).isFalse();
	}

	@Test
	void oneEmailWithAccountsInTwoOrganizationsSwitchesAndKeepsADefaultProfile() {
		PlatformUser admin = merchantAdmin();
		String email = unique("both-") + "@shop.example";
		PlatformUser first = platformUser(admin.getOrganization(), email, role(admin.getOrganization(), "Staff"));
		Organization other = organization(MERCHANT);
		PlatformUser second = platformUser(other, email, role(other, "Staff"));
		// The second account of the same email is saved as not the default profile.
		second.setSetDefaultProfile(false);
		platformUserRepository.save(second);

		String token = portalToken(first);
		// Other accounts lists the accounts of the same email in other organizations, leaving out
		// the current one.
		List<Map<String, Object>> accounts = call(HttpMethod.GET, "/api/platform-user/other-accounts", null,
				bearer(token), List.class).getBody();
		assertThat(accounts).extracting(a -> a.get("organizationKeyId")).containsExactly(other.getOrganizationKeyId());

		ResponseEntity<Map> switched = call(HttpMethod.GET, "/api/platform-user/switch-account/" + second.getPUserKeyId(),
				null, bearer(token), Map.class);
		assertThat(switched.getBody()).containsEntry("organizationKeyId", other.getOrganizationKeyId());
		assertThat((List<Map<String, Object>>) switched.getBody().get("permissions")).extracting(p -> p.get("title"))
				.containsExactly("Staff");
		// substring(7) strips the "Bearer " prefix from the new token in the Authorization header.
		String switchedToken = switched.getHeaders().getFirst("Authorization").substring(7);
		// The switched token identifies the second account; intValue matches the Integer that the
		// raw map holds.
		assertThat(call(HttpMethod.GET, "/api/platform-user/jwt-checking", null, bearer(switchedToken), Map.class)
				.getBody()).containsEntry("puserKeyId", second.getPUserKeyId().intValue());

		// deleting the default profile makes the other account the default (its notice mail may fail)
		assertThat(call(HttpMethod.DELETE, "/api/platform-user/soft-delete/" + first.getPUserKeyId(), null,
				bearer(portalToken(admin)), String.class).getBody()).endsWith("deleted successfully");
		// When the default account is deleted, the other account becomes the default.
		assertThat(platformUserRepository.findById(second.getPUserKeyId()).orElseThrow().isSetDefaultProfile()).isTrue();
		assertThat(platformUserRepository.findById(first.getPUserKeyId()).orElseThrow().isSetDefaultProfile()).isFalse();
		// The first entry of the login answer now belongs to the other organization.
		Map<String, Object> signedIn = (Map<String, Object>) ((List<?>) login(email, PASSWORD).getBody()).get(0);
		assertThat(signedIn).containsEntry("organizationKeyId", other.getOrganizationKeyId());
	}

	@Test
	void roleDropdownsAndStoreManagers() {
		PlatformUser admin = merchantAdmin();
		Organization organization = admin.getOrganization();
		PlatformUser manager = platformUser(organization, unique("manager-") + "@shop.example",
				role(organization, "Store Manager"));
		role(organization, "Store Operator");
		String url = "/api/platform-user/role/dropdown?organizationKeyId=" + organization.getOrganizationKeyId();

		// The administrator sees three roles in this order, while a store manager sees only Store
		// Operator, so the dropdown depends on the caller's role.
		assertThat(call(HttpMethod.GET, url, null, bearer(portalToken(admin)), List.class).getBody())
				.extracting(r -> ((Map) r).get("roleName"))
				.containsExactly("Administrator", "Store Manager", "Store Operator");
		assertThat(call(HttpMethod.GET, url, null, bearer(portalToken(manager)), List.class).getBody())
				.extracting(r -> ((Map) r).get("roleName")).containsExactly("Store Operator");
		assertThat(call(HttpMethod.GET, "/api/platform-user/role", null, bearer(portalToken(admin)), List.class)
				.getBody()).extracting(r -> ((Map) r).get("roleName")).contains("Administrator", "Store Manager");

		// The store manager list has one entry for the manager, holding only userId, firstName and
		// username.
		assertThat(call(HttpMethod.GET, "/api/platform-user/role/storeManager", null, bearer(portalToken(admin)),
				List.class).getBody()).containsExactly(Map.of("userId", manager.getPUserKeyId().intValue(), "firstName",
						"First", "username", manager.getUsername()));

		// a store manager lists the staff of its store
		OrganizationStore store = new OrganizationStore();
		// The store is saved before it is linked, so each user can refer to it.
		store.setOrganization(organization);
		store = storeRepository.save(store);
		PlatformUser staff = platformUser(organization, unique("staff-") + "@shop.example", role(organization, "Staff"));
		for (PlatformUser user : List.of(manager, staff)) {
			// Each user gets its own mutable list, so the saved collections are not shared between
			// the two entities.
			user.setOrganizationStore(new ArrayList<>(List.of(store)));
			platformUserRepository.save(user);
		}
		// The manager's listing counts only the staff of its store and leaves the manager out.
		Map<String, Object> page = call(HttpMethod.GET, "/api/platform-user/all?pageNo=1&pageSize=5", null,
				bearer(portalToken(manager)), Map.class).getBody();
		assertThat(page).containsEntry("totalElements", 1);
		assertThat((List<Map<String, Object>>) page.get("data")).extracting(u -> u.get("email"))
				.containsExactly(staff.getEmail());
	}

	@Test
	void validatesEmails() {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		ResponseEntity<Map> valid = call(HttpMethod.GET, "/api/platform-user/validate/" + admin.getEmail(), null,
				bearer(token), Map.class);
		// A known email answers isValidate true together with the user's stored password field; an
		// unknown one answers 404 with isValidate false.
		assertThat(valid.getBody()).containsEntry("isValidate", true).containsEntry("password", admin.getPassword());
		ResponseEntity<Map> unknown = call(HttpMethod.GET, "/api/platform-user/validate/nobody@shop.example", null,
				bearer(token), Map.class);
		assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		assertThat(unknown.getBody()).containsEntry("isValidate", false);
	}

	@Test
	void permissionsOfAUser() {
		PlatformUser admin = merchantAdmin();
		String url = "/api/platform-user/" + admin.getPUserKeyId() + "/permissions";
		String token = portalToken(admin);
		// A new administrator starts with no permissions of its own.
		assertThat(call(HttpMethod.GET, url, null, bearer(token), List.class).getBody()).isEmpty();
		assertThat(call(HttpMethod.POST, url, List.of(Map.of("title", "Staff", "path", "/staff", "read", true)),
				bearer(token), String.class).getBody()).isEqualTo("Permissions updated successfully");
		// The first stored permission is read back with its key, so the next POST can send it
		// again.
		Map<String, Object> stored = (Map<String, Object>) call(HttpMethod.GET, url, null, bearer(token), List.class)
				.getBody().get(0);
		assertThat(stored).containsEntry("title", "Staff").containsEntry("path", "/staff").containsEntry("read", true);

		// a permission sent with its key is updated in place
		Map<String, Object> changed = new HashMap<>(stored);
		// Only write changes, and the key copied from the read answer is sent along with it.
		changed.put("write", true);
		assertThat(call(HttpMethod.POST, url, List.of(changed), bearer(token), String.class).getBody())
				.isEqualTo("Permissions updated successfully");
		// singleElement shows that the second POST updated the row instead of adding one.
		assertThat(call(HttpMethod.GET, url, null, bearer(token), List.class).getBody()).singleElement()
				.satisfies(p -> assertThat((Map<String, Object>) p).containsEntry("write", true).containsEntry("title", "Staff"));
	}
}
