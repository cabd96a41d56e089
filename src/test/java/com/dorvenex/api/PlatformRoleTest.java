/*
 * Drives the role endpoints as a merchant administrator: creating, listing, renaming, setting
 * access levels and deleting a role. It also checks that an organization left with no roles is
 * given four undeletable defaults. Role ids are read back from the list answers and then used in
 * later paths.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformUser;

class PlatformRoleTest extends PortalTestBase {

	/**
	 * Lists the roles of the caller's organization as maps with proleKeyId, roleName, status and
	 * undeletable.
	 */
	List<Map<String, Object>> roles(String token) {
		return call(HttpMethod.GET, "/api/role/all", null, bearer(token), List.class).getBody();
	}

	List<Map<String, Object>> accessLevels(int roleId, String token) {
		return call(HttpMethod.GET, "/api/role/" + roleId + "/access-level", null, bearer(token), List.class).getBody();
	}

	/**
	 * Feature names are matched exactly, including case ("stores" is lowercase); a missing feature
	 * fails the test through orElseThrow.
	 */
	static Map<String, Object> level(List<Map<String, Object>> levels, String featureName) {
		return levels.stream().filter(l -> featureName.equals(l.get("featureName"))).findFirst().orElseThrow();
	}

	@Test
	void rolesAreListedRenamedGivenAccessAndDeleted() {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		assertThat(call(HttpMethod.POST, "/api/role", Map.of("roleName", "Cashier"), bearer(token), String.class)
				.getBody()).isEqualTo("Platform role created successfully");
		// The id arrives as an Integer inside the raw map and is unboxed by the cast.
		int cashier = (int) roles(token).stream().filter(r -> r.get("roleName").equals("Cashier")).findFirst()
				.orElseThrow().get("proleKeyId");
		assertThat(roles(token)).extracting(r -> r.get("roleName") + " " + r.get("status"))
				.containsExactlyInAnyOrder("Administrator Active", "Cashier Active");

		// a new role reads every feature of the menu, and acts without writing on all but the four read-only ones
		List<Map<String, Object>> levels = accessLevels(cashier, token);
		assertThat(levels).extracting(l -> l.get("featureName")).contains("Dashboard", "stores", "Brands", "Reports", "Staff");
		// A read-only feature such as Reports has action null instead of false.
		assertThat(level(levels, "Reports")).containsEntry("read", true).containsEntry("action", null);
		// A mutable copy is edited and sent back whole, so the PUT takes the same shape that the
		// GET returns.
		Map<String, Object> stores = new HashMap<>(level(levels, "stores"));
		assertThat(stores).containsEntry("read", true).containsEntry("write", false).containsEntry("action", true);
		stores.put("write", true);
		assertThat(call(HttpMethod.PUT, "/api/role/access-level", List.of(stores), bearer(token), String.class).getBody())
				.isEqualTo("Access levels updated successfully.");
		// The change is confirmed by reading the levels again, not by trusting the PUT answer.
		assertThat(level(accessLevels(cashier, token), "stores")).containsEntry("write", true);

		assertThat(call(HttpMethod.PATCH, "/api/role/update-role/" + cashier, Map.of("roleName", "Head Cashier"),
				bearer(token), String.class).getBody()).isEqualTo("updated  sucessfully");
		assertThat(platformRoleRepository.findById(cashier).orElseThrow().getRoleName()).isEqualTo("Head Cashier");
		// A rename to a name already used in the same organization is refused.
		assertThat(call(HttpMethod.PATCH, "/api/role/update-role/" + cashier, Map.of("roleName", "Administrator"),
				bearer(token), String.class).getBody()).contains("Role with the same name already exists in your organization");

		assertThat(call(HttpMethod.DELETE, "/api/role/" + cashier, null, bearer(token), String.class).getBody())
				.isEqualTo("Deleted Successfully");
		// After deletion only Administrator is listed, and renaming the deleted id is refused.
		assertThat(roles(token)).extracting(r -> r.get("roleName")).containsExactly("Administrator");
		assertThat(call(HttpMethod.PATCH, "/api/role/update-role/" + cashier, Map.of("roleName", "Cashier"),
				bearer(token), String.class).getBody()).contains("Role cannot be updated");
	}

	@Test
	void anOrganizationWithoutRolesGetsTheDefaultOnesWithTheirAccess() {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		PlatformRole administrator = admin.getRoles().get(0);
		// Deleting the organization's only role leaves it with none, so the next listing gives it
		// the four defaults.
		call(HttpMethod.DELETE, "/api/role/" + administrator.getPRoleKeyId(), null, bearer(token), String.class);

		List<Map<String, Object>> defaults = roles(token);
		assertThat(defaults).extracting(r -> r.get("roleName") + " " + r.get("undeletable")).containsExactlyInAnyOrder(
				"Manager Head true", "Staff true", "Store Manager true", "Store Operator true");
		// a search matching no role seeds nothing again
		assertThat(call(HttpMethod.GET, "/api/role/all?search=zzz", null, bearer(token), List.class).getBody()).isEmpty();
		// The listing without a search still shows exactly four roles, so nothing was given twice.
		assertThat(roles(token)).hasSize(4);
		int storeManager = (int) defaults.stream().filter(r -> r.get("roleName").equals("Store Manager")).findFirst()
				.orElseThrow().get("proleKeyId");
		// The Store Manager default comes with access to the Staff feature.
		assertThat(accessLevels(storeManager, token)).extracting(l -> l.get("featureName")).contains("Staff");
		// Default roles are undeletable and cannot be renamed either.
		assertThat(call(HttpMethod.PATCH, "/api/role/update-role/" + storeManager, Map.of("roleName", "Manager"),
				bearer(token), String.class).getBody()).contains("Role cannot be updated");
	}
}
