/*
 * Walks a first start from the shipped administrator to a new merchant's owner. The test signs in,
 * picks a currency from the dropdown, creates a plan, creates a merchant account on that plan,
 * then signs in as the owner with the mailed password. Static helpers take the signed-in user as
 * the first element of the login body's list and pick menu entries by title. Both menus are
 * checked against the same ordered list of top-level titles.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.dorvenex.api.entity.Currency;

/** A first start: only the rows that data.sql ships. */
class FirstStartTest extends OrganizationTestBase {

	/**
	 * Top-level menu titles in the order both users must see them; containsSubsequence allows
	 * other entries between them.
	 */
	static final List<String> MENU = List.of("Dashboard", "Stores", "Catalogue", "Consumers", "Payments", "Reports");

	/** The signed-in user of a login's body. */
	static Map<String, Object> signedIn(ResponseEntity<Object> login) {
		// The login body is a list, and the signed-in user is its first element; an empty list
		// would throw here.
		return (Map<String, Object>) ((List<?>) login.getBody()).get(0);
	}

	static List<Object> titles(List<Map<String, Object>> permissions) {
		return permissions.stream().map(p -> p.get("title")).toList();
	}

	static Map<String, Object> entry(List<Map<String, Object>> menu, String title) {
		// orElseThrow makes a missing title fail the test at this lookup rather than later on a
		// null.
		return menu.stream().filter(p -> title.equals(p.get("title"))).findFirst().orElseThrow();
	}

	@Test
	void shippedAdministratorCreatesAMerchantWhoseOwnerSignsInAsItsAdministrator() throws Exception {
		ResponseEntity<Object> administrator = login(ADMIN_EMAIL, ADMIN_PASSWORD);
		assertThat(signedIn(administrator)).containsEntry("userType", "Dorvenex").containsEntry("organizationName", "Dorvenex");
		assertThat(titles((List<Map<String, Object>>) signedIn(administrator).get("permissions"))).containsSubsequence(MENU);
		// Drops the seven-character "Bearer " prefix so the bare token can be handed to bearer
		// again.
		String staff = administrator.getHeaders().getFirst("Authorization").substring(7);

		Map<String, Object> currency = (Map<String, Object>) call(HttpMethod.GET, "/api/current/dropdown", null,
				bearer(staff), List.class).getBody().stream()
				.filter(c -> "Indian Rupee (Rs)".equals(((Map<?, ?>) c).get("currencyName"))).findFirst().orElseThrow();
		// The plan costs 499 for one Month in the chosen currency; only its id is kept, to link
		// the merchant to it.
		Map<String, Object> plan = planBody(unique("Starter "), "Month", 1, 499,
				new Currency((Integer) currency.get("currencyKeyId"), null, null));
		Object planId = call(HttpMethod.POST, "/api/subscription-create", plan, bearer(staff), Map.class).getBody()
				.get("subscriptionKeyId");

		String email = unique("owner-") + "@shop.example";
		Map<String, Object> merchant = new HashMap<>(Map.of("organizationName", unique("Corner Shop "), "organizationType",
				"Merchant", "firstName", "Meera", "contact", "9876500000", "primaryEmailId", email));
		merchant.put("subscriptionKeyId", planId);
		assertThat(call(HttpMethod.POST, "/api/organization/create-merchant-account", merchant, bearer(staff), Map.class)
				.getBody()).containsEntry("status", 1).containsEntry("organizationType", "Merchant");

		// The owner signs in with the password read by mailedPassword and must hold exactly one
		// role, Administrator, with organization type 1.
		Map<String, Object> owner = signedIn(login(email, mailedPassword(email, 1)));
		assertThat((List<Map<String, Object>>) owner.get("roles")).singleElement()
				.satisfies(r -> assertThat(r).containsEntry("roleName", "Administrator").containsEntry("organizationType", 1));
		List<Map<String, Object>> menu = (List<Map<String, Object>>) owner.get("permissions");
		assertThat(titles(menu)).containsSubsequence(MENU);
		// The Catalogue children must be exactly these four in this order, unlike the top level,
		// which only needs a subsequence.
		assertThat(titles((List<Map<String, Object>>) entry(menu, "Catalogue").get("children")))
				.containsExactly("Brands", "Category Manager", "Product Parameter", "Promotions");
		assertThat(entry(menu, "Stores")).containsEntry("path", "/stores").containsEntry("write", true).containsEntry("delete", true);
	}
}
