/*
 * Covers organization administration through the API. An administrator updates its own
 * organization, including a logo file written to disk, and staff read one organization as well as
 * the searched, filtered and paged list. Status actions and soft delete are followed by the count
 * endpoints, and the file also checks the dropdown lists and refusals of updates, listing and
 * reads. Small helpers send GET, PUT and PATCH requests and return the body as a map or list,
 * whose message entry carries any refusal. Counts are checked as differences from values read at
 * the start of a test, because other tests add organizations to the same database.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.PlatformUser;

class OrganizationManagementTest extends OrganizationTestBase {

	/**
	 * The local folder the logo is written to; the test swaps the public URL prefix of the stored
	 * logo for it to read the file back.
	 */
	static final String DOCUMENTS = "/var/www/dev-api.exampleco.example/images/document/";

	/**
	 * Sends a GET with a bearer token and returns the body as a map.
	 */
	Map<String, Object> get(String url, String token) {
		return call(HttpMethod.GET, url, null, bearer(token), Map.class).getBody();
	}

	/**
	 * Only name and contact vary, the fields the refusal test changes; the rest are fixed values
	 * that are checked after a successful update.
	 */
	static MultiValueMap<String, Object> updateForm(String name, String contact) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("organizationName", name);
		form.add("displayName", "Blue Hill");
		form.add("city", "Nashik");
		form.add("gstNumber", "27ABCDE1234F1Z5");
		form.add("contact", contact);
		form.add("autoSubscription", "true");
		return form;
	}

	Map<String, Object> update(Integer id, MultiValueMap<String, Object> form, String token) {
		// Sent as multipart with the token, since the form may carry an image part.
		return call(HttpMethod.PUT, "/api/organization/updateOrg/" + id, form, PlatformUserTest.multipart(token), Map.class)
				.getBody();
	}

	@Test
	void adminUpdatesItsOrganizationThatStaffGetAndFindInThePagedList() throws Exception {
		PlatformUser admin = onFreePlan(merchantAdmin());
		Integer id = admin.getOrganization().getOrganizationKeyId();
		// A unique tag, so that the later search matches only the two organizations this test
		// names.
		String tag = unique("hill");
		MultiValueMap<String, Object> form = updateForm("Blue " + tag + " B", "9123456789");
		// The file name has a space; the stored logo URL ends in _blue_logo.png, with an
		// underscore in place of the space and something before it.
		form.add("image", new ByteArrayResource(new byte[] { 4, 5, 6 }) {
			@Override
			public String getFilename() {
				return "blue logo.png";
			}
		});
		// The success key is "status " with a trailing space, matched exactly.
		assertThat(update(id, form, portalToken(admin))).containsEntry("status ", "Updated Successfully!");
		Organization stored = organizationRepository.findById(id).orElseThrow();
		assertThat(stored.getOrganizationName()).isEqualTo("Blue " + tag + " B");
		assertThat(stored.getCity()).isEqualTo("Nashik");
		assertThat(stored.getContact()).isEqualTo("9123456789");
		assertThat(stored.getAutoSubscription()).isTrue();
		// modifiedBy holds the updating administrator's user key id as an int.
		assertThat(stored.getModifiedBy()).isEqualTo(admin.getPUserKeyId().intValue());
		assertThat(stored.getLogoURL()).startsWith("https://dev-api.exampleco.example/images/document/")
				.endsWith("_blue_logo.png");
		// Reads the saved file by mapping the logo URL onto DOCUMENTS, so the bytes 4, 5, 6 must
		// be on the local disk where the test runs.
		assertThat(Files.readAllBytes(new File(stored.getLogoURL().replace(
				"https://dev-api.exampleco.example/images/document/", DOCUMENTS)).toPath())).containsExactly(4, 5, 6);

		String staff = staffToken();
		// Staff read the same organization back with its type name, plan name, logo URL and
		// numeric status 1.
		Map<String, Object> one = get("/api/organization/" + id, staff);
		assertThat(one).containsEntry("organizationName", "Blue " + tag + " B").containsEntry("organizationType", "Merchant")
				.containsEntry("gstNumber", "27ABCDE1234F1Z5").containsEntry("activeSubscriptionName", "Free")
				.containsEntry("logoURL", stored.getLogoURL()).containsEntry("status", 1);

		// a second active merchant matching the search sorts first by name: the updated one is on page 2 of size 1
		PlatformUser other = onFreePlan(merchantAdmin());
		Organization second = other.getOrganization();
		// Renamed to end in A, which sorts before B.
		second.setOrganizationName("Blue " + tag + " A");
		organizationRepository.save(second);
		// The tag is searched in upper case, so the match ignores case. pageNo is 1-based, so page
		// 2 of size 1 holds the second of the two by name, the one ending in B; organizationType=1
		// selects merchants.
		Map<String, Object> page = get("/api/organization/all?search=" + tag.toUpperCase()
				+ "&pageNo=2&pageSize=1&status=active&subscriptionName=free&organizationType=1", staff);
		assertThat(page).containsEntry("totalElements", 2).containsEntry("totalPages", 2).containsEntry("pageNumber", 2);
		List<Map<String, Object>> data = (List<Map<String, Object>>) page.get("data");
		assertThat(data).singleElement().satisfies(org -> assertThat(org).containsEntry("organizationKeyId", id)
				.containsEntry("status", "Active").containsEntry("activeSubscriptionName", "Free")
				.containsEntry("organizationType", "Merchant"));
		// Neither organization is blocked, so the block filter finds none.
		assertThat(get("/api/organization/all?search=" + tag + "&status=block", staff)).containsEntry("totalElements", 0);
	}

	/**
	 * Sends a PATCH status action; the reply carries the new numeric status, or a message when the
	 * action is refused.
	 */
	Map<String, Object> status(Integer id, String action, String token) {
		return call(HttpMethod.PATCH, "/api/organization/" + id + "/status?action=" + action, null, bearer(token), Map.class)
				.getBody();
	}

	@Test
	void staffChangeTheStatusOfAnOrganizationAndSoftDeleteItWhileTheCountsFollow() {
		String staff = staffToken();
		// Baselines are read before anything is created, since the counts are cumulative across
		// tests.
		Map<String, Object> counts = get("/api/organization/status-counts", staff);
		Map<String, Object> cards = get("/api/organization/card-counts", staff);
		Map<String, Object> stats = get("/api/organization/stats", staff);
		Integer id = onFreePlan(merchantAdmin()).getOrganization().getOrganizationKeyId();
		Integer interested = (Integer) register(unique("reg-") + "@shop.example").get("organizationKeyId");

		// One active merchant and one freshly registered organization raise the status counts by 2
		// in total, 1 active and 1 interested. Card counts rise only by 1, leaving the registered
		// one out.
		assertThat(get("/api/organization/status-counts", staff)).containsEntry("total", (Integer) counts.get("total") + 2)
				.containsEntry("active", (Integer) counts.get("active") + 1)
				.containsEntry("interested", (Integer) counts.get("interested") + 1);
		assertThat(get("/api/organization/card-counts", staff)).containsEntry("total", (Integer) cards.get("total") + 1)
				.containsEntry("active", (Integer) cards.get("active") + 1);
		Map<String, Object> after = get("/api/organization/stats", staff);
		// The stats count both new organizations, and the month's additions come back as a Double.
		assertThat(after.get("totalOrganizations")).isEqualTo((Integer) stats.get("totalOrganizations") + 2);
		assertThat((Double) after.get("organizationsAddedCurrentMonth"))
				.isEqualTo((Double) stats.get("organizationsAddedCurrentMonth") + 2);

		// Block gives status 20: blocked rises by 1, while active and the card total return to
		// their baselines.
		assertThat(status(id, "Block", staff)).containsEntry("status", 20);
		assertThat(get("/api/organization/status-counts", staff)).containsEntry("blocked", (Integer) counts.get("blocked") + 1)
				.containsEntry("active", counts.get("active"));
		assertThat(get("/api/organization/card-counts", staff)).containsEntry("total", cards.get("total"));
		// UnBlock gives 1 and Reject gives 21, then Accept turns the rejected organization to 1;
		// Pause is not an action.
		assertThat(status(id, "UnBlock", staff)).containsEntry("status", 1);
		assertThat(status(interested, "Reject", staff)).containsEntry("status", 21);
		assertThat(status(interested, "Accept", staff)).containsEntry("status", 1);
		assertThat(status(id, "Pause", staff)).containsEntry("message", "Invalid action: Pause");

		// Delete is soft: the row stays, with deleted true, status -1 and a deletion time.
		assertThat(call(HttpMethod.DELETE, "/api/organization/deleteOrg/" + id, null, bearer(staff), Map.class).getBody())
				.containsEntry("status ", "Deleted Successfully!");
		Organization deleted = organizationRepository.findById(id).orElseThrow();
		assertThat(deleted.getDeleted()).isTrue();
		assertThat(deleted.getStatus()).isEqualTo((short) -1);
		assertThat(deleted.getDeletedOn()).isNotNull();
		// Worked counts: both organizations were active before the delete, at +2 total and +2
		// active, and removing one leaves +1 and +1.
		assertThat(get("/api/organization/status-counts", staff)).containsEntry("total", (Integer) counts.get("total") + 1)
				.containsEntry("active", (Integer) counts.get("active") + 1);
		// Deleting the same id again answers that it was deleted.
		assertThat(call(HttpMethod.DELETE, "/api/organization/deleteOrg/" + id, null, bearer(staff), Map.class).getBody())
				.containsEntry("message", "Organization " + id + " was deleted!");
	}

	List<Map<String, Object>> list(String url, String token) {
		return call(HttpMethod.GET, url, null, bearer(token), List.class).getBody();
	}

	/** Organizations other tests save bare (no type, status or deleted flag) get the values the program always sets. */
	void completeBareOrganizations() {
		// Selects rows with any of the three fields null and sets only the nulls. A null deleted
		// becomes false while true stays true, a null type becomes MERCHANT, and a null status
		// becomes 0. peek runs because toList consumes every element before saveAll.
		organizationRepository.saveAll(organizationRepository.findAll().stream()
				.filter(o -> o.getDeleted() == null || o.getOrganizationType() == null || o.getStatus() == null).peek(o -> {
					o.setDeleted(Boolean.TRUE.equals(o.getDeleted()));
					o.setOrganizationType(o.getOrganizationType() == null ? MERCHANT : o.getOrganizationType());
					o.setStatus(o.getStatus() == null ? 0 : o.getStatus());
				}).toList());
	}

	@Test
	void dropdownsListTypesStatusesAndTheOrganizationsTheSignedInUserMayChoose() {
		String staff = staffToken();
		PlatformUser admin = onFreePlan(merchantAdmin());
		Organization merchant = admin.getOrganization();
		// A unique orgUniqueId, which the dropdown label shows in brackets after the name.
		merchant.setOrgUniqueId(unique("CHAORG"));
		organizationRepository.save(merchant);
		// A second merchant, which is then blocked, to show that the dropdowns leave out
		// organizations that are not active.
		Integer blocked = onFreePlan(merchantAdmin()).getOrganization().getOrganizationKeyId();
		status(blocked, "Block", staff);

		// The type lists include Merchant but not the platform's own type.
		assertThat(list("/api/organization/org-type", staff)).extracting(t -> t.get("typeName")).contains("Merchant")
				.doesNotContain("Dorvenex");
		assertThat(call(HttpMethod.GET, "/api/organization/dropdown", null, bearer(staff), List.class).getBody())
				.contains("Merchant").doesNotContain("Dorvenex");
		// The status and plan dropdowns are fixed lists, compared in exact order.
		assertThat(list("/api/organization/status-dropdown", staff)).extracting(d -> d.get("value"))
				.containsExactly("Active", "Non-active", "Block", "Rejected", "Interested");
		assertThat(list("/api/organization/subscription-dropdown", staff)).extracting(d -> d.get("label"))
				.containsExactly("Free", "Free-Yearly", "Enterprise", "Enterprise-Yearly", "Premium", "Premium-Yearly");

		// Must run before the dropDown calls, which read across every organization.
		completeBareOrganizations();
		// a merchant's user chooses only its own organization, named with its unique id
		String named = merchant.getOrganizationName() + " (" + merchant.getOrgUniqueId() + ")";
		// Both dropdown URLs get the same two checks.
		for (String url : List.of("/api/organization/dropDown", "/api/organization/dropDown/order")) {
			assertThat(list(url, portalToken(admin))).singleElement().satisfies(d -> assertThat(d)
					.containsEntry("organizationKeyId", merchant.getOrganizationKeyId()).containsEntry("organizationName", named));
			// the platform's staff choose among every active organization; /order leaves out the platform's own
			List<Object> ids = list(url, staff).stream().map(d -> d.get("organizationKeyId")).toList();
			// Staff see this merchant but not the blocked one.
			assertThat(ids).contains(merchant.getOrganizationKeyId()).doesNotContain(blocked);
		}
		// The order variant leaves out every active organization of the platform's own type.
		assertThat(list("/api/organization/dropDown/order", staff)).extracting(d -> d.get("organizationKeyId"))
				.doesNotContainAnyElementsOf(organizationRepository.findByStatus((short) 1).stream()
						.filter(o -> o.getOrganizationType() == DORVENEX).map(Organization::getOrganizationKeyId).toList());
	}

	@Test
	void updatesListsAndReadsAreRefusedOutsideTheirRules() {
		PlatformUser admin = onFreePlan(merchantAdmin());
		Organization organization = admin.getOrganization();
		Integer id = organization.getOrganizationKeyId();
		String denied = "Access denied: You are not authorized to perform this action. "
				+ "If you believe this is an error, please contact ExampleCo support team.";
		// An administrator of another merchant is refused.
		String otherAdmin = portalToken(onFreePlan(merchantAdmin()));
		assertThat(update(id, updateForm(unique("Mine "), "9123456789"), otherAdmin)).containsEntry("message", denied);
		// A cashier of this same organization is refused too, so belonging to it is not enough.
		PlatformUser cashier = platformUser(organization, unique("cash-") + "@shop.example", role(organization, "Cashier"));
		assertThat(update(id, updateForm(unique("Mine "), "9123456789"), portalToken(cashier))).containsEntry("message", denied);
		String token = portalToken(admin);
		// Another organization's current name is refused as already registered.
		String taken = onFreePlan(merchantAdmin()).getOrganization().getOrganizationName();
		assertThat(update(id, updateForm(taken, "9123456789"), token))
				.containsEntry("message", "This organization name is already registered in exampleco.");
		// A plus sign and a space make the contact fail the digits-only rule.
		assertThat(update(id, updateForm(unique("Mine "), "+91 98765"), token))
				.containsEntry("message", "Contact must contain only numbers.");
		// None of the four refused updates changed the stored name.
		assertThat(organizationRepository.findById(id).orElseThrow().getOrganizationName())
				.isEqualTo(organization.getOrganizationName());

		// only the platform's staff list organizations, by a status the list knows
		assertThat(get("/api/organization/all", token)).containsEntry("message", "Access denied: You are not authorized "
				+ "to perform this action. If you believe this is an error, please contact Dorvenex support team.");
		// An unknown status filter is named in the refusal.
		assertThat(get("/api/organization/all?status=paused", staffToken())).containsEntry("message", "Invalid status: paused");
		// Asks for an id that no organization is expected to have.
		assertThat(get("/api/organization/" + Integer.MAX_VALUE, token))
				.containsEntry("message", "Organization not found with id: " + Integer.MAX_VALUE);
	}
}
