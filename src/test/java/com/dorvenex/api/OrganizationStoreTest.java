/*
 * Drives the organization-store endpoints over HTTP as a signed-in merchant administrator. It
 * checks both the JSON replies and the rows the repositories hold afterward. Each test starts from
 * portal, which resets the subscription's store counters, seeds an order-number prefix and signs
 * in. Send then picks a multipart or bearer header by the body's type, so forms and plain requests
 * share one path. Tests build on their own earlier calls: the store ids a create returns feed the
 * later update, list, status and delete requests. After each step that should or should not take a
 * seat, the test reads the subscription's counter back through addedStores.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.dorvenex.api.entity.OrderNumber;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.repo.OrderNumberRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;

/** Stores in the portal: create, update, lists, dropdowns, status, soft delete, Excel, categories, types and places. */
class OrganizationStoreTest extends PortalTestBase {

	/**
	 * Base path that send puts in front of every endpoint path below.
	 */
	static final String STORES = "/api/organization-stores";

	@Autowired
	OrganizationStoreRepository storeRepository;
	@Autowired
	OrderNumberRepository orderNumberRepository;

	/**
	 * Per-test sign-in context: the organization, its bearer token, the store-id prefix seeded for
	 * it and the subscription whose counters the tests read back.
	 */
	record Portal(Organization organization, String token, String idPrefix, Long subscriptionId) {
		/**
		 * Organization key, which the store endpoints here take as a path segment or as a query
		 * parameter.
		 */
		Integer id() {
			return organization.getOrganizationKeyId();
		}
	}

	/** A merchant's administrator, signed in; the subscription allows this many stores, store ids count from 1. */
	Portal portal(long eligibleStores) {
		PlatformUser admin = merchantAdmin();
		Organization organization = admin.getOrganization();
		// The subscription is loaded from its own repository, so the save below writes the changed
		// counters to the stored row.
		OrganizationSubscription subscription = organizationSubscriptionRepository
				.findById(organization.getOrganizationSubscription().getOrganizationSubscriptionKeyId()).orElseThrow();
		// Zeroing the added count makes every limit check start fresh; with eligibleStores 1 the
		// second new store in refusedStoresAndActions is refused as 2/1.
		subscription.setAddedStores(0L);
		subscription.setEligibleStores(eligibleStores);
		organizationSubscriptionRepository.save(subscription);
		// A fresh prefix per portal keeps store unique ids from clashing between tests and between
		// the two portals of one test.
		String idPrefix = unique("ST");
		// The order-number row starts at 1, which is why the first store created under this prefix
		// gets the prefix plus "01".
		orderNumberRepository.save(new OrderNumber(idPrefix, 1, organization));
		return new Portal(organization, portalToken(admin), idPrefix, subscription.getOrganizationSubscriptionKeyId());
	}

	/**
	 * Reads the counter from the repository on every call, so it reflects the increments the
	 * server made after the portal was built.
	 */
	long addedStores(Portal portal) {
		return organizationSubscriptionRepository.findById(portal.subscriptionId()).orElseThrow().getAddedStores();
	}

	/**
	 * Multipart fields for a store create or update. Category, address, country and coordinates
	 * are fixed, so stores differ only in name, display name, type, city and state. The fixed
	 * coordinates come back as strings in the reply.
	 */
	static MultiValueMap<String, Object> storeForm(String uniqueName, String displayName, String type, String city,
			String state) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("storeUniqueName", uniqueName);
		form.add("storeDisplayName", displayName);
		form.add("storeType", type);
		form.add("storeCategory", "Food");
		form.add("address1", "1 Main Road");
		form.add("city", city);
		form.add("state", state);
		form.add("country", "India");
		form.add("latitude", "12.9762");
		form.add("longitude", "77.6033");
		return form;
	}

	/**
	 * ByteArrayResource has no file name by default. Overriding getFilename gives the multipart
	 * part a name, which the server's checks act on: an .html name is refused, and a .png name is
	 * stored with its space turned into an underscore.
	 */
	static ByteArrayResource file(String name, byte[] bytes) {
		return new ByteArrayResource(bytes) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	<T> ResponseEntity<T> send(Portal portal, HttpMethod method, String path, Object body, Class<T> type) {
		// A MultiValueMap body goes as multipart with the token, and any other body, null
		// included, goes with a bearer header.
		return call(method, STORES + path, body,
				body instanceof MultiValueMap ? PlatformUserTest.multipart(portal.token()) : bearer(portal.token()), type);
	}

	/**
	 * Overload for endpoints that answer with a JSON object; it returns only the body.
	 */
	Map<String, Object> send(Portal portal, HttpMethod method, String path, Object body) {
		return send(portal, method, path, body, Map.class).getBody();
	}

	Map<String, Object> get(Portal portal, String path) {
		return send(portal, HttpMethod.GET, path, null);
	}

	/**
	 * Unchecked cast of the page's data list; a reply without a data key gives null.
	 */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> data(Map<String, Object> page) {
		return (List<Map<String, Object>>) page.get("data");
	}

	List<Object> dropdownIds(Portal portal, String path) {
		// Dropdown endpoints answer with a bare JSON array, so the body is read as a List and
		// reduced to each entry's storeKeyId, in reply order.
		return send(portal, HttpMethod.GET, path, null, List.class).getBody().stream().map(d -> ((Map<?, ?>) d).get("storeKeyId"))
				.toList();
	}

	@Test
	void storesAreCreatedUpdatedListedAndRemoved() {
		// Room for five stores, so neither create below is refused.
		Portal portal = portal(5);
		MultiValueMap<String, Object> form = storeForm(unique("blr-"), "Bengaluru Central", "Kiosk", "Bengaluru", "Karnataka");
		// The space in the file name checks that the stored name replaces it with an underscore.
		form.add("imageFile", file("front view.png", new byte[] { 1, 2, 3 }));
		ResponseEntity<Map> created = send(portal, HttpMethod.POST, "/" + portal.id(), form, Map.class);
		assertThat(created.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		Map<String, Object> blr = created.getBody();
		// The first store takes the seeded prefix plus 01, counted from the order-number row that
		// portal saved.
		assertThat(blr).containsEntry("storeUniqueId", portal.idPrefix() + "01").containsEntry("storeType", "Kiosk")
				.containsEntry("status", "Active").containsEntry("latitude", "12.9762");
		String imageUrl = (String) blr.get("imageURL");
		assertThat(imageUrl).startsWith("/var/www/media.example/images/").endsWith("front_view.png");
		// The image is written to local disk at the returned path, so its bytes can be read back
		// directly.
		assertThat(new File(imageUrl)).hasBinaryContent(new byte[] { 1, 2, 3 });
		Integer blrId = (Integer) blr.get("storeKeyId");
		Integer delhiId = (Integer) send(portal, HttpMethod.POST, "/" + portal.id(),
				storeForm(unique("del-"), "Delhi Gate", "Kiosk", "New Delhi", "Delhi")).get("storeKeyId");
		// Two creates, two seats counted.
		assertThat(addedStores(portal)).isEqualTo(2);

		// The update form has no imageFile, and the reply keeps the earlier image URL and the same
		// unique id.
		Map<String, Object> updated = send(portal, HttpMethod.PUT, "/" + blrId,
				storeForm((String) blr.get("storeUniqueName"), "Bengaluru North", "Outlet", "Bengaluru", "Karnataka"));
		assertThat(updated).containsEntry("storeDisplayName", "Bengaluru North").containsEntry("storeType", "Outlet")
				.containsEntry("imageURL", imageUrl).containsEntry("storeUniqueId", portal.idPrefix() + "01");

		String all = "/all-organization-stores/" + portal.id();
		// The all-stores list takes its filters as query parameters; each check narrows it to one
		// store.
		assertThat(data(get(portal, all + "?storeType=Outlet"))).extracting(s -> s.get("storeKeyId")).containsExactly(blrId);
		// The search text matches the Delhi store's city, and the status filter keeps active
		// stores.
		assertThat(data(get(portal, all + "?search=new delhi&status=Active"))).extracting(s -> s.get("storeKeyId"))
				.containsExactly(delhiId);
		// With size 1 and display names sorted descending, "Delhi Gate" comes before "Bengaluru
		// North", so page 1 holds the Delhi store. The paging fields show 2 stores over 2 pages.
		Map<String, Object> sorted = get(portal, "/organization/" + portal.id() + "?sortField=storeDisplayName&sortOrder=desc&size=1");
		assertThat(data(sorted)).extracting(s -> s.get("storeKeyId")).containsExactly(delhiId);
		assertThat(sorted).containsEntry("totalElements", 2).containsEntry("totalPages", 2).containsEntry("pageNumber", 1);
		assertThat(dropdownIds(portal, "/dropDown?organizationKeyId=" + portal.id())).containsExactlyInAnyOrder(blrId, delhiId);
		// The promotion dropdown filters by location: state Karnataka matches only the Bengaluru
		// store. Repeated city parameters match any city listed, so New Delhi or Pune yields the
		// Delhi store alone.
		assertThat(dropdownIds(portal, "/promotion/dropdown?country=India&state=Karnataka&id=" + portal.id()))
				.containsExactly(blrId);
		assertThat(dropdownIds(portal, "/promotion/dropdown?city=New Delhi&city=Pune&id=" + portal.id()))
				.containsExactly(delhiId);

		// Disable sets status Inactive. That removes the store from the general dropdown but keeps
		// it in the list filtered by Inactive, and the counts split 1 active and 1 inactive.
		assertThat(send(portal, HttpMethod.PATCH, "/" + delhiId + "/status?action=Disable", null)).containsEntry("status",
				"Inactive");
		assertThat(dropdownIds(portal, "/dropDown?organizationKeyId=" + portal.id())).containsExactly(blrId);
		assertThat(data(get(portal, all + "?status=Inactive"))).extracting(s -> s.get("storeKeyId")).containsExactly(delhiId);
		assertThat(get(portal, "/status-counts")).containsEntry("total", 2).containsEntry("active", 1).containsEntry("inActive", 1);

		// Soft delete answers with plain text, so the body is read as a String.
		assertThat(send(portal, HttpMethod.DELETE, "/" + portal.id() + "/store/" + blrId, null, String.class).getBody())
				.isEqualTo("Store Soft Deleted Successfully");
		// The row stays in the table with status -1, drops out of the list, and the counts fall to
		// total 1 with no active store.
		assertThat(storeRepository.findById(blrId).orElseThrow().getStatus()).isEqualTo((short) -1);
		assertThat(data(get(portal, all))).extracting(s -> s.get("storeKeyId")).containsExactly(delhiId);
		assertThat(get(portal, "/status-counts")).containsEntry("total", 1).containsEntry("active", 0);
	}

	@Test
	void refusedStoresAndActions() {
		// A limit of one store lets the first create through and refuses any second new one.
		Portal portal = portal(1);
		String name = unique("one-");
		Integer first = (Integer) send(portal, HttpMethod.POST, "/" + portal.id(),
				storeForm(name, "One", "Kiosk", "Pune", "Maharashtra")).get("storeKeyId");
		// The duplicate unique name is refused in the JSON body, with status 0 and a message.
		assertThat(send(portal, HttpMethod.POST, "/" + portal.id(), storeForm(name, "Again", "Kiosk", "Pune", "Maharashtra")))
				.containsEntry("status", 0).containsEntry("message", "Store unique name already exists in organization.");
		MultiValueMap<String, Object> page = storeForm(unique("two-"), "Two", "Kiosk", "Pune", "Maharashtra");
		// A non-image file name is refused both on create and on update.
		page.add("imageFile", file("front.html", new byte[] { 1 }));
		assertThat(send(portal, HttpMethod.POST, "/" + portal.id(), page)).containsEntry("message", "Only image files are allowed.");
		assertThat(send(portal, HttpMethod.PUT, "/" + first, page)).containsEntry("message", "Only image files are allowed.");
		// The message gives the attempted count over the limit, 2/1. The counter stays at 1, so
		// none of the refused requests took a seat.
		assertThat(send(portal, HttpMethod.POST, "/" + portal.id(), storeForm(unique("two-"), "Two", "Kiosk", "Pune", "Maharashtra")))
				.containsEntry("message", "Your organization's subscription has exceeded the eligible stores limit - 2/1.");
		assertThat(addedStores(portal)).isEqualTo(1);

		Organization organization = organizationRepository.findById(portal.id()).orElseThrow();
		// The infinite plan lifts the store limit, so the next create succeeds although the
		// counter is already at the limit.
		organization.setInfinitePlan(true);
		organizationRepository.save(organization);
		Integer second = (Integer) send(portal, HttpMethod.POST, "/" + portal.id(),
				storeForm(unique("two-"), "Two", "Kiosk", "Pune", "Maharashtra")).get("storeKeyId");
		assertThat(second).isNotNull();
		// Updating a store to another store's unique name is refused with the same message as a
		// duplicate create.
		assertThat(send(portal, HttpMethod.PUT, "/" + second, storeForm(name, "Two", "Kiosk", "Pune", "Maharashtra")))
				.containsEntry("message", "Store unique name already exists in organization.");

		// A validity end one second in the past makes the next create fail with the
		// no-active-subscription message, even with the infinite plan on.
		organization.setSubscriptionValidTill(new Date(System.currentTimeMillis() - 1000));
		organizationRepository.save(organization);
		assertThat(send(portal, HttpMethod.POST, "/" + portal.id(), storeForm(unique("three-"), "Three", "Kiosk", "Pune", "Maharashtra")))
				.containsEntry("message", "Your organization does not have an active subscription plan.");

		// An unrecognized action is rejected, and its name appears in the message.
		assertThat(send(portal, HttpMethod.PATCH, "/" + first + "/status?action=Close", null)).containsEntry("message",
				"Invalid action: Close");
		Portal other = portal(1);
		// A second portal's admin cannot delete the first portal's store: the reply has status 0
		// and the row keeps status 1.
		assertThat(send(other, HttpMethod.DELETE, "/" + other.id() + "/store/" + first, null)).containsEntry("status", 0);
		assertThat(storeRepository.findById(first).orElseThrow().getStatus()).isEqualTo((short) 1);
	}

	/**
	 * Reads the first sheet into lists of display strings. DataFormatter renders numeric cells as
	 * shown, so a postal code comes back as text. The row iterator visits only cells that exist,
	 * so a row's list can be shorter than the header.
	 */
	static List<List<String>> rows(byte[] workbook) throws Exception {
		DataFormatter formatter = new DataFormatter();
		try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(workbook))) {
			return java.util.stream.StreamSupport.stream(book.getSheetAt(0).spliterator(), false)
					.map(row -> java.util.stream.StreamSupport.stream(row.spliterator(), false).map(formatter::formatCellValue).toList())
					.toList();
		}
	}

	@Test
	void storesGoToExcelAndComeBack() throws Exception {
		// Room for ten stores, so all four sample rows import.
		Portal portal = portal(10);
		// The sample has a header and four data rows, and it is uploaded back unchanged as the
		// first import.
		byte[] sample = send(portal, HttpMethod.GET, "/sample-excel", null, byte[].class).getBody();
		assertThat(rows(sample)).hasSize(5).first().isEqualTo(List.of("Store Unique Name", "Store Display Name", "Store Type",
				"Address", "City", "State", "Country", "Postal Code", "Store Category"));

		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("file", file("stores.xlsx", sample));
		List<Map<String, Object>> imported = send(portal, HttpMethod.POST, "/import", form, List.class).getBody();
		// The import answers with the stored stores. The fourth sample row gets no coordinates,
		// while the first three do.
		assertThat(imported).extracting(s -> s.get("storeUniqueName"), s -> s.get("latitude"), s -> s.get("longitude"))
				.containsExactly(tuple("Store001", "12.9762", "77.6033"),
						tuple("Store002", "28.6328", "77.2197"),
						tuple("Store003", "13.0878", "80.2785"),
						tuple("Store004", null, null));
		// Numbering starts at 01 for the first imported row, as it does for a form create.
		assertThat(imported.get(0)).containsEntry("storeUniqueId", portal.idPrefix() + "01");
		assertThat(addedStores(portal)).isEqualTo(4);
		// Importing registers the store types found in the sample, and the type dropdown then
		// lists exactly those.
		assertThat(send(portal, HttpMethod.GET, "/dropdown/type", null, List.class).getBody())
				.containsExactlyInAnyOrder("Franchice Store", "Company Owned");

		// columns in another order; the unique name in other case updates the store; a numeric postal code
		Workbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		Row header = sheet.createRow(0);
		Row row = sheet.createRow(1);
		// Header and value pairs. A null value leaves that data cell uncreated, so column 0 is
		// filled separately below.
		String[][] cells = { { "Postal Code", null }, { "Store Unique Name", "store001" }, { "Country", "India" },
				{ "Store Display Name", "Store A2" }, { "City", "Chennai" }, { "Store Type", "Kiosk" } };
		for (int i = 0; i < cells.length; i++) {
			header.createCell(i).setCellValue(cells[i][0]);
			if (cells[i][1] != null) {
				row.createCell(i).setCellValue(cells[i][1]);
			}
		}
		// Written as a numeric cell; the reply's postal code is the string 600001 with no decimal
		// part.
		row.createCell(0).setCellValue(600001);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		workbook.write(bytes);
		form.set("file", file("update.xlsx", bytes.toByteArray()));
		// The lower-case unique name matches Store001, so this updates that store. It keeps the
		// same key, takes the new postal code, and now has latitude 13.0878, the value the
		// sample's third row got.
		List<Map<String, Object>> updated = send(portal, HttpMethod.POST, "/import", form, List.class).getBody();
		assertThat(updated).singleElement().satisfies(store -> assertThat(store)
				.containsEntry("storeKeyId", imported.get(0).get("storeKeyId")).containsEntry("postalCode", "600001")
				.containsEntry("latitude", "13.0878"));
		// An update takes no seat, so the counter stays at 4.
		assertThat(addedStores(portal)).isEqualTo(4);

		List<List<String>> exported = rows(send(portal, HttpMethod.GET, "/exportExcel", null, byte[].class).getBody());
		// The header plus the four stores.
		assertThat(exported).hasSize(5);
		// The export header adds Status after Store Category.
		assertThat(exported.get(0)).endsWith("Store Category", "Status");
		// The updated row shows empty strings for address, state and category, which the update
		// sheet did not carry.
		assertThat(exported).contains(List.of("Store001", "Store A2", "Kiosk", "", "Chennai", "", "India", "600001", "", "Active"));
	}

	@Test
	void categoriesAndStoreTypes() {
		Portal portal = portal(1);
		String category = unique("Pharmacy-");
		// The category name travels as a query parameter, and the body is empty.
		Map<String, Object> created = send(portal, HttpMethod.POST, "/category?categoryName=" + category, null);
		assertThat(created).containsEntry("category", category).containsEntry("modelCategory", "Store");
		// The same name in upper case returns the existing id, so category names match regardless
		// of case.
		assertThat(send(portal, HttpMethod.POST, "/category?categoryName=" + category.toUpperCase(), null))
				.containsEntry("id", created.get("id"));
		assertThat(send(portal, HttpMethod.GET, "/category", null, List.class).getBody()).contains(category);

		Map<String, Object> kiosk = send(portal, HttpMethod.POST, "/store-type?storeTypeName=Kiosk", null);
		assertThat(kiosk).containsEntry("type", "Kiosk");
		// Store types behave the same way: KIOSK returns Kiosk's typeId.
		assertThat(send(portal, HttpMethod.POST, "/store-type?storeTypeName=KIOSK", null)).containsEntry("typeId",
				kiosk.get("typeId"));
		// A type created through a second portal does not appear in this portal's dropdown, which
		// holds Kiosk alone.
		send(portal(1), HttpMethod.POST, "/store-type?storeTypeName=Warehouse", null);
		assertThat(send(portal, HttpMethod.GET, "/dropdown/type", null, List.class).getBody()).containsExactly("Kiosk");
	}

	@Test
	void placesAreFoundByCityPincodeAddressAndDigipin() {
		Portal portal = portal(1);
		// City, pincode and country resolve to coordinates returned as strings.
		assertThat(get(portal, "/lat/long?city=Mumbai&pincode=400001&country=India")).containsEntry("latitude", "18.9388")
				.containsEntry("longitude", "72.8354");
		assertThat(get(portal, "/geocode?address=1 Janpath&city=New Delhi&state=Delhi&postalCode=110001&country=India"))
				.containsEntry("latitude", "28.6328").containsEntry("longitude", "77.2197");
		// The pincode used with New Delhi above finds nothing when paired with Mumbai.
		assertThat(get(portal, "/lat/long?city=Mumbai&pincode=110001&country=India")).containsEntry("message",
				"Location not found.");

		// A full digipin resolves to six-decimal coordinates. One with a changed final character,
		// or one missing its last group, is refused with status 0.
		assertThat(get(portal, "/geocodebydigipin?digipin=39J-49L-L8T4")).containsEntry("latitude", "28.622793")
				.containsEntry("longitude", "77.213049");
		assertThat(get(portal, "/geocodebydigipin?digipin=39J-49L-L8TA")).containsEntry("status", 0);
		assertThat(get(portal, "/geocodebydigipin?digipin=39J-49L")).containsEntry("status", 0);
	}
}
