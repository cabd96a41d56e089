/*
 * Calls the portal's coupon endpoints with multipart forms and bearer-token reads, then checks the
 * saved coupon rows, notifications and subscription counters through repositories. Helpers save a
 * fresh store and product for the merchant admin's organization and build the standard form, and
 * each test changes that form to reach one rule of the service. API responses show coupons as the
 * service reports them, for example status as a word, while the repositories show how they are
 * stored: status as a short and the end date as the last moment of the day. The Excel test first
 * sends an exported workbook back through the import endpoint, then imports rows it builds by
 * hand.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreCoupons;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.repo.CategoryManagerRepository;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrganizationStoreCouponsRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.ProductsRepository;

/** Store coupons in the portal: create, update, get, list, delete, limits of the subscription, Excel out and in. */
class StoreCouponPortalTest extends PortalTestBase {

	/**
	 * Saves the active stores the coupons are attached to.
	 */
	@Autowired
	OrganizationStoreRepository storeRepository;
	@Autowired
	ProductsRepository productsRepository;
	/**
	 * Used to add a category, so a coupon can be scoped by category rather than by product.
	 */
	@Autowired
	CategoryManagerRepository categoryRepository;
	@Autowired
	OrganizationStoreCouponsRepository couponsRepository;
	/**
	 * Together with the notification repository, checks that a coupon limit warning reaches the
	 * admin.
	 */
	@Autowired
	NotificationReadStatusRepository readStatusRepository;
	@Autowired
	NotificationRepository notificationRepository;

	/**
	 * Saves an active store (status 1) with a unique name, because imports look stores up by that
	 * name.
	 */
	OrganizationStore store(Organization organization) {
		OrganizationStore store = new OrganizationStore();
		store.setOrganization(organization);
		store.setStoreUniqueName(unique("store-"));
		store.setStoreDisplayName("Corner store");
		store.setStatus((short) 1);
		return storeRepository.save(store);
	}

	/**
	 * Saves a product in the given organization for coupons to point at.
	 */
	Products product(Organization organization) {
		Products product = new Products();
		product.setOrganization(organization);
		product.setProductName("Milk");
		product.setSellingPrice(new BigDecimal("40.00"));
		return productsRepository.save(product);
	}

	/** The portal's coupon form: an amount off bills of 100 to 1000 for the product in the store. */
	static MultiValueMap<String, Object> couponForm(OrganizationStore store, Products product, String code) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("organizationKeyId", store.getOrganization().getOrganizationKeyId());
		form.add("couponName", "Ten off");
		form.add("couponCode", code);
		form.add("couponDescription", "Ten off milk");
		form.add("couponStartDate", "2026/12/01");
		form.add("couponEndDate", "2027/01/31");
		form.add("couponType", "Amount");
		form.add("couponAmount", "10");
		form.add("couponStatus", "Active");
		form.add("storeKeyId", store.getStoreKeyId());
		form.add("productKeyId", product.getProductId());
		form.add("billAmountBased", "true");
		form.add("billAmountFrom", "100");
		form.add("billAmountTo", "1000");
		return form;
	}

	/**
	 * Sends a multipart request with the portal token and returns the JSON body as a map.
	 */
	Map<String, Object> send(HttpMethod method, String url, MultiValueMap<String, Object> form, String token) {
		return call(method, url, form, PlatformUserTest.multipart(token), Map.class).getBody();
	}

	Map<String, Object> get(String url, String token) {
		return call(HttpMethod.GET, url, null, bearer(token), Map.class).getBody();
	}

	/**
	 * Covers the full life of one coupon, including the image upload and a soft delete.
	 */
	@Test
	void createUpdateGetListAndDeleteACoupon() throws Exception {
		PlatformUser admin = merchantAdmin();
		OrganizationStore store = store(admin.getOrganization());
		Products product = product(admin.getOrganization());
		String token = portalToken(admin);
		String code = unique("TEN");

		MultiValueMap<String, Object> form = couponForm(store, product, code);
		// The uploaded file name has a space, which the saved name turns into an underscore.
		form.add("image", new ByteArrayResource(new byte[] { 7, 8, 9 }) {
			@Override
			public String getFilename() {
				return "ten off.png";
			}
		});
		Map<String, Object> created = (Map<String, Object>) send(HttpMethod.POST, "/api/coupons", form, token).get("data");
		assertThat(created).containsEntry("couponCode", code).containsEntry("flagType", "store")
				.containsEntry("scope", "product");
		String imagePath = (String) created.get("imageURL");
		// The image is written to the local media folder under a name that starts with the coupon
		// code and ends with the cleaned file name.
		assertThat(imagePath).startsWith("/var/www/media.example/images/" + code + "_").endsWith("_ten_off.png");
		assertThat(Files.readAllBytes(new File(imagePath).toPath())).containsExactly(7, 8, 9);
		Long id = ((Number) created.get("couponKeyId")).longValue();
		OrganizationStoreCoupons stored = couponsRepository.findById(id).orElseThrow();
		assertThat(stored.getCreatedBy()).isEqualTo(admin.getPUserKeyId());
		assertThat(stored.getCreatedType()).isEqualTo(MERCHANT);
		assertThat(stored.getCouponStatus()).isEqualTo((short) 1);
		// The end date given as a day is saved as the last millisecond of that day in the system
		// time zone.
		assertThat(stored.getCouponEndDate().getTime()).isEqualTo(LocalDate.of(2027, 1, 31).atTime(LocalTime.MAX)
				.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());

		Map<String, Object> coupon = (Map<String, Object>) get("/api/coupons/" + id, token).get("data");
		// A read reports stores and products as lists, and the image as a public URL built from
		// the saved file name.
		assertThat(coupon).containsEntry("couponStatus", "Active").containsEntry("billAmountBased", true)
				.containsEntry("storeKeyId", List.of(store.getStoreKeyId()))
				.containsEntry("productKeyId", List.of(product.getProductId().intValue()))
				.containsEntry("organizationKeyId", admin.getOrganization().getOrganizationKeyId())
				.containsEntry("imageURL", "https://media.example/images/" + new File(imagePath).getName());

		form = couponForm(store, product, code);
		form.set("couponName", "Fifteen percent");
		form.set("couponType", "Percentage");
		form.set("couponPercentage", "15");
		form.set("couponStatus", "Inactive");
		// Update sends the whole form again; the status "Inactive" comes back spelled "InActive".
		Map<String, Object> updated = (Map<String, Object>) send(HttpMethod.PUT, "/api/coupons/update/" + id, form, token)
				.get("data");
		assertThat(updated).containsEntry("couponName", "Fifteen percent").containsEntry("couponStatus", "InActive");
		stored = couponsRepository.findById(id).orElseThrow();
		assertThat(stored.getCouponPercentage()).isEqualByComparingTo("15");
		assertThat(stored.getModifiedBy()).isEqualTo(admin.getPUserKeyId());

		// The search "fif" matches the new name "Fifteen percent", so case is ignored.
		List<Map<String, Object>> inStore = (List<Map<String, Object>>) get(
				"/api/coupons/store/" + store.getStoreKeyId() + "?search=fif", token).get("data");
		assertThat(inStore).extracting(c -> c.get("couponCode")).containsExactly(code);
		assertThat((List<?>) get("/api/coupons/store/" + store.getStoreKeyId() + "?search=zzz", token).get("data")).isEmpty();

		Map<String, Object> page = get("/api/coupons/organization", token);
		assertThat(page).containsEntry("totalElements", 1).containsEntry("pageNumber", 1);
		assertThat((List<Map<String, Object>>) page.get("data")).extracting(c -> c.get("couponCode")).containsExactly(code);
		// The coupon is scoped to a product, so a location-scope filter finds none.
		assertThat(get("/api/coupons/organization?scope=location", token)).containsEntry("totalElements", 0);
		assertThat(call(HttpMethod.GET, "/api/coupons/type/dropdown", null, bearer(token), List.class).getBody())
				.containsExactly("Percentage", "Amount");

		// Delete is soft: the row stays with status −1 and the deleting user recorded, and every
		// listing then leaves it out.
		assertThat(call(HttpMethod.DELETE, "/api/coupons/delete/" + id, null, bearer(token), Map.class).getBody())
				.containsEntry("data", "Coupon " + id + " deleted!");
		stored = couponsRepository.findById(id).orElseThrow();
		assertThat(stored.getCouponStatus()).isEqualTo((short) -1);
		assertThat(stored.getDeletedBy()).isEqualTo(admin.getPUserKeyId());
		assertThat(get("/api/coupons/organization", token)).containsEntry("totalElements", 0);
		assertThat((List<?>) get("/api/coupons/store/" + store.getStoreKeyId(), token).get("data")).isEmpty();
	}

	/**
	 * Walks through each refusal rule of the form, then fills the subscription's coupon allowance
	 * of 2.
	 */
	@Test
	void refusedCouponsAndTheSubscriptionsCouponLimit() {
		PlatformUser admin = merchantAdmin();
		Organization organization = admin.getOrganization();
		OrganizationSubscription subscription = organizationSubscriptionRepository.findByOrganization(organization).get(0);
		// Allows only 2 coupons, so the first coupon already triggers the warning and the third is
		// refused.
		subscription.setEligibleMarketing(2L);
		organizationSubscriptionRepository.save(subscription);
		OrganizationStore store = store(organization);
		Products product = product(organization);
		String token = portalToken(admin);
		String code = unique("ONE");

		assertThat(send(HttpMethod.POST, "/api/coupons", couponForm(store, product, code), token)).containsKey("data");
		// The first coupon adds one notification for the organization and one read-status row for
		// the admin.
		assertThat(readStatusRepository.findByUser(admin)).hasSize(1);
		assertThat(notificationRepository.findByOrganization(organization)).extracting(n -> n.getContent()).containsExactly("Your organization's subscription is nearing the eligible coupon limit: 1/2."
						+ " Please upgrade your plan to accommodate more coupons.");
		assertThat(send(HttpMethod.POST, "/api/coupons", couponForm(store, product, code), token))
				.containsEntry("message", "Coupon code already exists in organization.");

		MultiValueMap<String, Object> form = couponForm(store, product, unique("BAD"));
		// The end date is set one day before the start of 2026/12/01.
		form.set("couponEndDate", "2026/11/30");
		assertThat(send(HttpMethod.POST, "/api/coupons", form, token))
				.containsEntry("message", "Coupon start date should be less than end date!");
		form = couponForm(store, product, unique("BAD"));
		// A range from 1000 to 1000 is refused, so from must be strictly below to.
		form.set("billAmountFrom", "1000");
		assertThat(send(HttpMethod.POST, "/api/coupons", form, token))
				.containsEntry("message", "Bill amount from must be less than to amount.");
		form = couponForm(store, product, unique("BAD"));
		form.remove("productKeyId");
		assertThat(send(HttpMethod.POST, "/api/coupons", form, token))
				.containsEntry("message", "Please provide at least one: Product OR Category!");
		// The form now has both a product and a category, which is also refused.
		form.add("productKeyId", product.getProductId());
		form.add("categories", "Dairy");
		assertThat(send(HttpMethod.POST, "/api/coupons", form, token))
				.containsEntry("message", "Please provide only one: Product OR Category, not both!");

		// Only Dairy exists in the organization, so the unknown Bakery is dropped and the coupon
		// keeps just Dairy with no product.
		CategoryManager dairy = new CategoryManager();
		dairy.setOrganization(organization);
		dairy.setName("Dairy");
		categoryRepository.save(dairy);
		form.remove("productKeyId");
		form.add("categories", "Bakery");
		Map<String, Object> byCategory = (Map<String, Object>) send(HttpMethod.POST, "/api/coupons", form, token).get("data");
		assertThat(byCategory).containsEntry("categories", List.of("Dairy")).containsEntry("product", null);
		// This third coupon would make 3 of 2, so it is refused, and the saved count of added
		// coupons stays at 2.
		assertThat(send(HttpMethod.POST, "/api/coupons", couponForm(store, product, unique("THREE")), token))
				.containsEntry("message", "Your organization's subscription has exceeded the eligible coupon limit - 3/2.");
		assertThat(organizationSubscriptionRepository.findById(subscription.getOrganizationSubscriptionKeyId()).orElseThrow()
				.getAddedMarketing()).isEqualTo(2);

		// Giving the first coupon the second coupon's code is refused as a duplicate within the
		// store.
		form = couponForm(store, product, code);
		form.set("couponCode", byCategory.get("couponCode"));
		Long first = couponsRepository.findByCouponCodeAndOrganization(code, organization).orElseThrow().getCouponKeyId();
		assertThat(send(HttpMethod.PUT, "/api/coupons/update/" + first, form, token)).containsEntry("message",
				"The CouponCode '" + byCategory.get("couponCode") + "' already exists in your store.");
		assertThat(get("/api/coupons/987654321", token)).containsEntry("message", "Coupon Not found for the Id:987654321");
	}

	/**
	 * A coupon created by a platform staff member is counted under the platform organization, even
	 * though it sits in the merchant's store.
	 */
	@Test
	void platformStaffCouponsAreListedForThePlatformNotTheMerchant() {
		PlatformUser merchant = merchantAdmin();
		OrganizationStore store = store(merchant.getOrganization());
		Organization platform = organization(DORVENEX);
		PlatformUser staff = platformUser(platform, unique("staff-") + "@dorvenex.example", role(platform, "Administrator"));
		String code = unique("PLAT");
		assertThat(send(HttpMethod.POST, "/api/coupons", couponForm(store, product(merchant.getOrganization()), code),
				portalToken(staff))).containsKey("data");

		// The merchant's listing does not include the staff member's coupon.
		assertThat(get("/api/coupons/organization", portalToken(merchant))).containsEntry("totalElements", 0);
		Map<String, Object> page = get("/api/coupons/organization?search=" + code, portalToken(staff));
		assertThat((List<Map<String, Object>>) page.get("data")).extracting(c -> c.get("couponCode")).containsExactly(code);
	}

	/**
	 * Builds a workbook from the given rows and posts it to the coupon import endpoint.
	 */
	Object importRows(String token, List<String>... rows) throws Exception {
		return uploadRows("/api/coupons/import", "coupons.xlsx", token, rows);
	}

	/**
	 * Exports the one coupon, checks all 16 cells of its row, then imports both the exported
	 * workbook and hand-built rows.
	 */
	@Test
	void exportsTheOrganizationsCouponsAndImportsRowsOfItsStores() throws Exception {
		PlatformUser admin = merchantAdmin();
		OrganizationStore store = store(admin.getOrganization());
		String token = portalToken(admin);
		String code = unique("TEN");
		send(HttpMethod.POST, "/api/coupons", couponForm(store, product(admin.getOrganization()), code), token);

		byte[] workbook = call(HttpMethod.GET, "/api/coupons/exportExcel", null, bearer(token), byte[].class).getBody();
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(workbook)).getSheetAt(0);
		// Row 0 holds the headers, so a last row of 1 means exactly one coupon row.
		assertThat(sheet.getLastRowNum()).isEqualTo(1);
		List<String> cells = new ArrayList<>();
		for (int c = 0; c < 16; c++) {
			cells.add(new DataFormatter().formatCellValue(sheet.getRow(1).getCell(c)));
		}
		assertThat(cells).containsExactly(admin.getOrganization().getOrganizationName(), store.getStoreUniqueName(), "Ten off", code, "Amount",
				"Ten off milk", "2026-12-01", "2027-01-31", "TRUE", "100.00", "1000.00", "10.00", "null", "[]", "[]",
				admin.getUsername());
		// the workbook as exported imports back: its row updates the coupon
		assertThat(upload("/api/coupons/import", "coupons.xlsx", token, workbook)).isInstanceOf(List.class);
		assertThat(couponsRepository.findByCouponCode(code).get(0).getModifiedBy()).isEqualTo(admin.getPUserKeyId());
		// and with its dates as date cells
		sheet.getRow(1).getCell(6).setCellValue(LocalDate.parse("2026-12-03"));
		// Import also accepts real date cells in place of the "yyyy-MM-dd" text the export writes.
		sheet.getRow(1).getCell(7).setCellValue(LocalDate.parse("2027-01-30"));
		upload("/api/coupons/import", "coupons.xlsx", token, PlatformUserExcelTest.bytes(sheet));
		assertThat(couponsRepository.findByCouponCode(code).get(0).getCouponStartDate().getTime())
				.isEqualTo(java.sql.Date.valueOf("2026-12-03").getTime());

		String added = unique("NEW");
		String elsewhere = unique("LOST");
		// The columns follow the export order: organization, store name, name, code, type,
		// description, start, end, bill-based flag, bill from, bill to, amount, percentage. The
		// first row updates the existing code, the second creates a new coupon, and the third
		// names an unknown store.
		List<Map<String, Object>> imported = (List<Map<String, Object>>) importRows(token,
				List.of("", store.getStoreUniqueName(), "Renamed", code, "Amount", "Now 25 off", "2026-12-05", "2027-02-28",
						"", "200", "2000", "25", "0"),
				List.of("", store.getStoreUniqueName(), "Fresh", added, "Percentage", "5% off", "2026-12-01", "2026-12-31",
						"", "0", "0", "0", "5"),
				List.of("", "no such store", "Lost", elsewhere, "Amount", "", "2026-12-01", "2026-12-31"));
		// On success the import returns a list holding only the coupons it saved; the row with the
		// unknown store is skipped without an error.
		assertThat(imported).extracting(c -> c.get("couponCode")).containsExactlyInAnyOrder(code, added);
		OrganizationStoreCoupons renamed = couponsRepository.findByCouponCode(code).get(0);
		assertThat(List.of(renamed.getCouponName(), renamed.getCouponDescription())).containsExactly("Renamed", "Now 25 off");
		assertThat(renamed.getCouponAmount()).isEqualByComparingTo("25");
		assertThat(renamed.getModifiedBy()).isEqualTo(admin.getPUserKeyId());
		OrganizationStoreCoupons fresh = couponsRepository.findByCouponCode(added).get(0);
		assertThat(fresh.getCouponPercentage()).isEqualByComparingTo("5");
		assertThat(fresh.getCreatedBy()).isEqualTo(admin.getPUserKeyId());
		assertThat(fresh.getCouponStatus()).isEqualTo((short) 1);
		// A coupon created by import is linked to the store named in its row.
		assertThat((List<Map<String, Object>>) get("/api/coupons/organization?search=" + added, token).get("data"))
				.singleElement().satisfies(c -> assertThat(c).containsEntry("storeKeyId", List.of(store.getStoreKeyId())));
		assertThat(couponsRepository.findByCouponCode(elsewhere)).isEmpty();

		// A single row with its start after its end makes the whole import return an error map
		// instead of a list.
		assertThat(importRows(token, List.of("", store.getStoreUniqueName(), "Late", unique("LATE"), "Amount", "",
				"2027-01-31", "2027-01-01"))).isEqualTo(Map.of("status", 0,
						"message", "Coupon StartDate should be less than EndDate!"));
	}
}
