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

	List<Map<String, Object>> roles(String token) {
		return call(HttpMethod.GET, "/api/role/all", null, bearer(token), List.class).getBody();
	}

	List<Map<String, Object>> accessLevels(int roleId, String token) {
		return call(HttpMethod.GET, "/api/role/" + roleId + "/access-level", null, bearer(token), List.class).getBody();
	}

	@Test
	void rolesAreListedRenamedGivenAccessAndDeleted() {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		assertThat(call(HttpMethod.POST, "/api/role", Map.of("roleName", "Cashier"), bearer(token), String.class)
				.getBody()).isEqualTo("Platform role created successfully");
		int cashier = (int) roles(token).stream().filter(r -> r.get("roleName").equals("Cashier")).findFirst()
				.orElseThrow().get("proleKeyId");
		assertThat(roles(token)).extracting(r -> r.get("roleName") + " " + r.get("status"))
				.containsExactlyInAnyOrder("Administrator Active", "Cashier Active");

		List<Map<String, Object>> levels = accessLevels(cashier, token);
		assertThat(levels).singleElement().satisfies(l -> assertThat(l).containsEntry("featureName", "Staff")
				.containsEntry("read", true).containsEntry("write", false).containsEntry("action", true));
		Map<String, Object> level = new HashMap<>(levels.get(0));
		level.put("write", true);
		assertThat(call(HttpMethod.PUT, "/api/role/access-level", List.of(level), bearer(token), String.class).getBody())
				.isEqualTo("Access levels updated successfully.");
		assertThat(accessLevels(cashier, token).get(0)).containsEntry("write", true);

		assertThat(call(HttpMethod.PATCH, "/api/role/update-role/" + cashier, Map.of("roleName", "Head Cashier"),
				bearer(token), String.class).getBody()).isEqualTo("updated  sucessfully");
		assertThat(platformRoleRepository.findById(cashier).orElseThrow().getRoleName()).isEqualTo("Head Cashier");
		assertThat(call(HttpMethod.PATCH, "/api/role/update-role/" + cashier, Map.of("roleName", "Administrator"),
				bearer(token), String.class).getBody()).contains("Role with the same name already exists in your organization");

		assertThat(call(HttpMethod.DELETE, "/api/role/" + cashier, null, bearer(token), String.class).getBody())
				.isEqualTo("Deleted Successfully");
		assertThat(roles(token)).extracting(r -> r.get("roleName")).containsExactly("Administrator");
		assertThat(call(HttpMethod.PATCH, "/api/role/update-role/" + cashier, Map.of("roleName", "Cashier"),
				bearer(token), String.class).getBody()).contains("Role cannot be updated");
	}

	@Test
	void anOrganizationWithoutRolesGetsTheDefaultOnesWithTheirAccess() {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		PlatformRole administrator = admin.getRoles().get(0);
		call(HttpMethod.DELETE, "/api/role/" + administrator.getPRoleKeyId(), null, bearer(token), String.class);

		List<Map<String, Object>> defaults = roles(token);
		assertThat(defaults).extracting(r -> r.get("roleName") + " " + r.get("undeletable")).containsExactlyInAnyOrder(
				"Manager Head true", "Staff true", "Store Manager true", "Store Operator true");
		int storeManager = (int) defaults.stream().filter(r -> r.get("roleName").equals("Store Manager")).findFirst()
				.orElseThrow().get("proleKeyId");
		assertThat(accessLevels(storeManager, token)).extracting(l -> l.get("featureName")).contains("Staff");
		assertThat(call(HttpMethod.PATCH, "/api/role/update-role/" + storeManager, Map.of("roleName", "Manager"),
				bearer(token), String.class).getBody()).contains("Role cannot be updated");
	}
}
