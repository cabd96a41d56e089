/*
 * Exercises the promotion endpoints as a merchant administrator, against stores and products saved
 * straight through the repositories. shop builds each organization's data, and promotionForm gives
 * the baseline multipart form that each test edits before sending. The tests read rows back
 * through the repositories to check audit user ids, stored dates and soft-delete state. Imports go
 * through uploadRows, with each row laid out by row; the export check reads the same column
 * positions.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreEntity;
import com.dorvenex.api.entity.OrganizationStoreEntityId;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.ProductPromotion;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.repo.CategoryManagerRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrganizationStoreEntityRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.ProductPromotionRepository;
import com.dorvenex.api.repo.ProductsRepository;

/** Promotions in the portal: create, update, lists, soft delete and restore, stores' products, Excel out and in. */
class PromotionPortalTest extends CatalogueTestBase {

	@Autowired
	OrganizationStoreRepository storeRepository;
	@Autowired
	ProductsRepository productsRepository;
	@Autowired
	OrganizationStoreEntityRepository storeEntityRepository;
	@Autowired
	CategoryManagerRepository categoryRepository;
	@Autowired
	ProductPromotionRepository promotionRepository;
	@Autowired
	NotificationRepository notificationRepository;

	/** A merchant with two active stores; milk (in the dairy category) is sold in both, bread in the first only. */
	record Shop(PlatformUser admin, String token, OrganizationStore store, OrganizationStore second, Products milk,
			CategoryManager dairy) {
	}

	Shop shop() {
		PlatformUser admin = catalogueAdmin(true);
		// Both stores have status 1 and belong to the admin's organization.
		OrganizationStore store = store(admin), second = store(admin);
		CategoryManager dairy = new CategoryManager();
		dairy.setOrganization(admin.getOrganization());
		// A unique category name per shop, so two shops in one test don't share a name.
		dairy.setName(unique("Dairy"));
		dairy = categoryRepository.save(dairy);
		Products milk = product(admin, dairy, store, second);
		// This second product is linked to the first store only, so milk is the one product the
		// two stores share.
		product(admin, dairy, store);
		return new Shop(admin, portalToken(admin), store, second, milk, dairy);
	}

	OrganizationStore store(PlatformUser admin) {
		// Only organization, unique name and status 1 are set; these stores carry no location,
		// type or coordinates.
		OrganizationStore store = new OrganizationStore();
		store.setOrganization(admin.getOrganization());
		store.setStoreUniqueName(unique("store-"));
		store.setStatus((short) 1);
		return storeRepository.save(store);
	}

	Products product(PlatformUser admin, CategoryManager category, OrganizationStore... stores) {
		Products product = new Products();
		product.setOrganization(admin.getOrganization());
		product.setProductName(unique("Product"));
		product.setProductCode(unique("P"));
		product.setStatus((short) 1);
		product.setCategories(new ArrayList<>(List.of(category)));
		// The product is saved first so its generated id can form the composite key of each store
		// link.
		product = productsRepository.save(product);
		for (OrganizationStore store : stores) {
			OrganizationStoreEntity entity = new OrganizationStoreEntity();
			entity.setOrganizationStoreEntityId(new OrganizationStoreEntityId(store.getStoreKeyId(), product.getProductId()));
			entity.setStore(store);
			entity.setProducts(product);
			// Each store link is saved as active, status 1.
			entity.setStatus((short) 1);
			storeEntityRepository.save(entity);
		}
		return product;
	}

	/** The portal's promotion form: 10% off milk in the first store through December and January. */
	static MultiValueMap<String, Object> promotionForm(Shop shop, String code) {
		// The organization key travels in the form as well as in the token's user.
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("organizationKeyId", shop.admin().getOrganization().getOrganizationKeyId());
		form.add("promotionCode", code);
		form.add("promotionName", "Milk month");
		form.add("promotionDesc", "10% off milk");
		form.add("promotionType", "Percentage");
		form.add("promotionPercentage", "10");
		// Dates are sent as year/month/day strings; validTill is stored as the end of that day, as
		// the create test checks.
		form.add("validFrom", "2026/12/01");
		form.add("validTill", "2027/01/31");
		form.add("storeKeyId", shop.store().getStoreKeyId());
		form.add("productKeyId", shop.milk().getProductId());
		form.add("status", "Active");
		return form;
	}

	ProductPromotion stored(Map<String, Object> promotion) {
		// Loads the saved entity by the promotionId in a reply, to check audit fields and dates on
		// the stored row.
		return promotionRepository.findById((Integer) promotion.get("promotionId")).orElseThrow();
	}

	static List<Object> codes(Object promotions) {
		// Unchecked cast of a JSON list of promotions to their codes, in reply order.
		return ((List<Map<String, Object>>) promotions).stream().map(p -> p.get("promotionCode")).toList();
	}

	@Test
	void createUpdateListSoftDeleteRestoreAndDeleteAPromotion() throws Exception {
		Shop shop = shop();
		String token = shop.token(), code = unique("MILK");
		MultiValueMap<String, Object> form = promotionForm(shop, code);
		// The space in the file name becomes an underscore in the stored file name, which also
		// starts with the code.
		form.add("image", file("milk month.png", "milk".getBytes()));
		Map<String, Object> created = send(HttpMethod.POST, "/api/promotions", form, token);
		assertThat(created).containsEntry("promotionCode", code).containsEntry("flagType", "store")
				.containsEntry("scope", "product").containsEntry("status", 1).containsEntry("createdType", 1);
		String imagePath = (String) created.get("imageURL");
		assertThat(imagePath).startsWith("/var/www/static.storefront.example/images/" + code + "_").endsWith("_milk_month.png");
		assertThat(new File(imagePath)).hasContent("milk");
		ProductPromotion promotion = stored(created);
		// The creator is stored as the admin's user key.
		assertThat(promotion.getCreatedBy()).isEqualTo(shop.admin().getPUserKeyId().intValue());
		// validTill is stored at the last instant of 31 January in the JVM's default zone, so the
		// promotion is valid through its final day.
		assertThat(promotion.getValidTill().getTime()).isEqualTo(LocalDate.of(2027, 1, 31).atTime(LocalTime.MAX)
				.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		Integer id = promotion.getPromotionId();
		assertThat(get("/api/promotions/" + id, token)).containsEntry("promotionName", "Milk month");

		// A fresh form for the update. Adding a country switches the scope from product to
		// location, and InActive maps to status 0.
		form = promotionForm(shop, code);
		form.set("promotionPercentage", "15");
		form.set("status", "InActive");
		form.add("country", "India");
		Map<String, Object> updated = send(HttpMethod.PUT, "/api/promotions/" + id, form, token);
		assertThat(updated).containsEntry("promotionPercentage", 15).containsEntry("status", 0).containsEntry("scope", "location");
		assertThat(stored(updated).getModifiedBy()).isEqualTo(shop.admin().getPUserKeyId().intValue());

		// The search is the first six characters of the code in lower case, so it matches
		// partially and ignores case. The list gives status as text and stores as a list of ids.
		List<Map<String, Object>> all = get("/api/promotions/all?search=" + code.substring(0, 6).toLowerCase(), token, List.class);
		assertThat(all).singleElement().satisfies(p -> assertThat(p).containsEntry("promotionCode", code)
				.containsEntry("status", "InActive").containsEntry("storeKeyId", List.of(shop.store().getStoreKeyId())));
		assertThat(get("/api/promotions/all?search=zzz", token, List.class)).isEmpty();
		Map<String, Object> page = get("/api/promotions/organization", token);
		assertThat(page).containsEntry("totalElements", 1);
		assertThat(codes(page.get("data"))).containsExactly(code);
		// The promotion, now location-scoped, is not counted under scope=product.
		assertThat(get("/api/promotions/organization?scope=product", token)).containsEntry("totalElements", 0);

		// Soft delete records the deleting user and hides the promotion from the organization
		// list.
		call(HttpMethod.DELETE, "/api/promotions/soft-delete/" + id, null, bearer(token), String.class);
		assertThat(promotionRepository.findById(id).orElseThrow().getDeletedBy()).isEqualTo(shop.admin().getPUserKeyId().intValue());
		assertThat(get("/api/promotions/organization", token)).containsEntry("totalElements", 0);
		// A second shop's soft-deleted promotion does not show in this token's soft-deleted list,
		// which holds this promotion alone.
		Shop other = shop();
		Object theirs = send(HttpMethod.POST, "/api/promotions", promotionForm(other, unique("THEIRS")), other.token()).get("promotionId");
		call(HttpMethod.DELETE, "/api/promotions/soft-delete/" + theirs, null, bearer(other.token()), String.class);
		List<Map<String, Object>> deleted = get("/api/promotions/soft-deleted", token, List.class);
		assertThat(deleted).singleElement().satisfies(p -> assertThat(p).containsEntry("promotionKeyId", id));
		// Restore sets status 1 although the update had set it to 0, and it returns the promotion
		// to the organization list.
		call(HttpMethod.PUT, "/api/promotions/restore/" + deleted.get(0).get("promotionKeyId"), null, bearer(token), String.class);
		assertThat(promotionRepository.findById(id).orElseThrow().getStatus()).isEqualTo((short) 1);
		assertThat(codes(get("/api/promotions/soft-deleted", token, List.class))).doesNotContain(code);
		assertThat(get("/api/promotions/organization", token)).containsEntry("totalElements", 1);

		// The plain delete removes the row itself.
		call(HttpMethod.DELETE, "/api/promotions/" + id, null, bearer(token), String.class);
		assertThat(promotionRepository.findById(id)).isEmpty();
	}

	@Test
	void productsAndCategoriesOfStores() {
		Shop shop = shop();
		String token = shop.token(), stores = shop.store().getStoreKeyId() + "," + shop.second().getStoreKeyId();
		// The first store sells both products.
		assertThat(get("/api/promotions/store/" + shop.store().getStoreKeyId() + "/products", token, List.class))
				.hasSize(2).contains(shop.milk().getProductCode());
		// Only milk is linked to both stores, so it alone is common; with one store id, both of
		// that store's products count.
		assertThat(get("/api/promotions/common-products?storeIds=" + stores, token, List.class)).containsExactly(Map.of(
				"productKeyId", shop.milk().getProductId().intValue(), "productCode", shop.milk().getProductCode(),
				"productName", shop.milk().getProductName()));
		assertThat(get("/api/promotions/common-products?storeIds=" + shop.store().getStoreKeyId(), token, List.class)).hasSize(2);
		// The category shared by both stores comes from their shared product.
		assertThat(get("/api/promotions/common-categories?storeIds=" + stores, token, List.class))
				.containsExactly(shop.dairy().getName());
		// An unknown store id is answered with a message instead of a list.
		assertThat(get("/api/promotions/store/987654321/products", token))
				.containsEntry("message", "Products not available in the store 987654321");
	}

	@Test
	void refusedPromotionsAndTheSubscriptionsPromotionLimit() {
		Shop shop = shop();
		String token = shop.token(), code = unique("ONE");
		OrganizationSubscription subscription = organizationSubscriptionRepository.findByOrganization(shop.admin().getOrganization()).get(0);
		// Two promotions are allowed, so the first create sends a nearing-limit notice at 1/2.
		subscription.setEligibleMarketing(2L);
		organizationSubscriptionRepository.save(subscription);

		assertThat(send(HttpMethod.POST, "/api/promotions", promotionForm(shop, code), token)).containsEntry("promotionCode", code);
		assertThat(notificationRepository.findByOrganization(shop.admin().getOrganization())).extracting(n -> n.getContent())
				.containsExactly("Your organization's subscription is nearing the eligible promotion limit: 1/2."
						+ " Please upgrade your plan to accommodate more promotions.");
		// Reusing a code within the organization is refused.
		assertThat(send(HttpMethod.POST, "/api/promotions", promotionForm(shop, code), token))
				.containsEntry("message", "Your Promotion Code is already exit in organization ");
		MultiValueMap<String, Object> form = promotionForm(shop, unique("BAD"));
		// A validTill before validFrom is refused.
		form.set("validTill", "2026/11/30");
		assertThat(send(HttpMethod.POST, "/api/promotions", form, token))
				.containsEntry("message", "promotion start date should be less than end date!");
		form = promotionForm(shop, unique("BAD"));
		// With bill-amount basing on, the from amount must be below the to amount.
		form.add("billAmountBased", "true");
		form.add("billAmountFrom", "500");
		form.add("billAmountTo", "100");
		assertThat(send(HttpMethod.POST, "/api/promotions", form, token))
				.containsEntry("message", "Bill amount from must be less than to amount.");
		form = promotionForm(shop, unique("BAD"));
		// An unknown organization key in the form is refused, and the message names the key.
		form.set("organizationKeyId", 987654321);
		assertThat(send(HttpMethod.POST, "/api/promotions", form, token))
				.containsEntry("message", "Organization not found for the given Organization Key ID: 987654321");
		form = promotionForm(shop, unique("TWO"));
		// A product and a category together are refused.
		form.add("categories", shop.dairy().getName());
		assertThat(send(HttpMethod.POST, "/api/promotions", form, token))
				.containsEntry("message", "Please provide only one: Product OR Category, not both!");
		form.remove("productKeyId");
		// Both category values are sent, but only dairy comes back; Bakery, which shop never
		// creates, is dropped. The promotion has no product.
		form.add("categories", "Bakery");
		Map<String, Object> byCategory = send(HttpMethod.POST, "/api/promotions", form, token);
		assertThat(byCategory).containsEntry("categories", List.of(shop.dairy().getName())).containsEntry("product", null);
		// With neither a product nor a category, the form is refused.
		form.remove("categories");
		assertThat(send(HttpMethod.POST, "/api/promotions", form, token))
				.containsEntry("message", "Please provide at least one: Product OR Category!");

		// The category promotion was the second one, so a third is 3/2 and refused.
		assertThat(send(HttpMethod.POST, "/api/promotions", promotionForm(shop, unique("THREE")), token))
				.containsEntry("message", "Your organization's subscription has exceeded the eligible promotion limit - 3/2.");
		// None of the refused forms took a slot, so the counter ends at 2.
		assertThat(organizationSubscriptionRepository.findById(subscription.getOrganizationSubscriptionKeyId()).orElseThrow()
				.getAddedMarketing()).isEqualTo(2);
	}

	Object importRows(String token, List<String>... rows) throws Exception {
		// Uploads the rows as a promotions workbook and returns the parsed reply: a list on
		// success, a map with status and message on refusal.
		return uploadRows("/api/promotions/import", "promotions.xlsx", token, rows);
	}

	/** A row of the promotions sheet: store, product code, code, percentage and amount, valid from and till. */
	static List<String> row(String store, String product, String code, String percentage, String amount, String from, String till) {
		// 15 columns: store at 1, product code at 2, promotion code at 3, percentage at 6, amount
		// at 7, and the from and till dates at 13 and 14; all others are blank.
		return List.of("", store, product, code, "", "", percentage, amount, "", "", "", "", "", from, till);
	}

	@Test
	void exportsTheOrganizationsPromotionsAndImportsRowsOfItsStores() throws Exception {
		Shop shop = shop();
		String token = shop.token(), code = unique("MILK"), store = shop.store().getStoreUniqueName();
		send(HttpMethod.POST, "/api/promotions", promotionForm(shop, code), token);

		byte[] workbook = get("/api/promotions/exportExcel", token, byte[].class);
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(workbook)).getSheetAt(0);
		// One promotion was created, so the last row index is 1, after the header.
		assertThat(sheet.getLastRowNum()).isEqualTo(1);
		DataFormatter cells = new DataFormatter();
		// Columns 0, 3, 13 and 14 of the data row hold the organization name, the code and the
		// dates in year-month-day form.
		assertThat(List.of(0, 3, 13, 14).stream().map(c -> cells.formatCellValue(sheet.getRow(1).getCell(c))))
				.containsExactly(shop.admin().getOrganization().getOrganizationName(), code, "2026-12-01", "2027-01-31");
		// a row with its dates as date cells
		Sheet dated = new XSSFWorkbook().createSheet();
		// An empty header row, so the data sits at row 1 as it does in the export.
		dated.createRow(0);
		Row datedRow = dated.createRow(1);
		row(store, "", code, "12", "0", "", "").forEach(value -> datedRow.createCell(datedRow.getPhysicalNumberOfCells()).setCellValue(value));
		// The text placeholders at 13 and 14 are replaced by LocalDate values.
		datedRow.getCell(13).setCellValue(LocalDate.parse("2026-12-02"));
		datedRow.getCell(14).setCellValue(LocalDate.parse("2027-01-30"));
		// A row for an existing code and store updates that promotion, and its valid-from moves to
		// 2 December.
		upload("/api/promotions/import", "promotions.xlsx", token, PlatformUserExcelTest.bytes(dated));
		assertThat(promotionRepository.findByPromotionCodeAndStore(code, shop.store()).getValidFrom().getTime())
				.isEqualTo(java.sql.Date.valueOf("2026-12-02").getTime());

		String added = unique("NEW");
		// Three rows: an update of the existing code, a new code for milk, and a row without a
		// code. The reply lists only the first two, so the codeless row is skipped.
		List<Map<String, Object>> imported = (List<Map<String, Object>>) importRows(token,
				row(store, "", code, "12", "0", "2026-12-10", "2027-02-28"),
				row(store, shop.milk().getProductCode(), added, "5", "0", "2026-12-01", "2026-12-31"),
				row(store, "", "", "1", "0", "2026-12-01", "2026-12-31"));
		assertThat(imported).extracting(p -> p.get("promotionCode"), p -> p.get("promotionPercentage"))
				.containsExactlyInAnyOrder(tuple(code, 12.0), tuple(added, 5.0));
		// The new promotion belongs to the store and product named in its row by store unique name
		// and product code.
		assertThat((List<Map<String, Object>>) get("/api/promotions/organization?search=" + added, token).get("data"))
				.singleElement().satisfies(p -> assertThat(p).containsEntry("storeKeyId", List.of(shop.store().getStoreKeyId()))
						.containsEntry("organizationKeyId", shop.admin().getOrganization().getOrganizationKeyId())
						.containsEntry("productKeyId", List.of(shop.milk().getProductId().intValue())));
		ProductPromotion updated = promotionRepository.findByPromotionCodeAndStore(code, shop.store());
		assertThat(updated.getValidFrom().getTime()).isEqualTo(java.sql.Date.valueOf("2026-12-10").getTime());
		// The updated promotion records the importer as its modifier.
		assertThat(updated.getModifiedBy()).isEqualTo(shop.admin().getPUserKeyId().intValue());
		// Queried by code through a JPA specification; exactly one promotion has the new code,
		// with the importer as its creator.
		List<ProductPromotion> fresh = promotionRepository.findAll((root, query, cb) -> cb.equal(root.get("promotionCode"), added));
		assertThat(fresh).singleElement().satisfies(p -> {
			assertThat(p.getPromotionPercentage()).isEqualByComparingTo("5");
			assertThat(p.getCreatedBy()).isEqualTo(shop.admin().getPUserKeyId().intValue());
		});

		// A from date after the till date refuses the import with status 0.
		assertThat(importRows(token, row(store, "", unique("LATE"), "1", "0", "2027-01-31", "2027-01-01")))
				.isEqualTo(Map.of("status", 0, "message", "promotion valid from date should be less than end date!"));
	}

	@Test
	void aPromotionImportedByThePlatformsAdministratorIsInItsList() throws Exception {
		// The shipped platform administrator, not a merchant admin, imports a row for a store in
		// its own organization, and the promotion then shows in its organization list.
		String token = shippedAdminToken(), code = unique("ALL");
		OrganizationStore store = store(platformUserRepository.findByEmail(ADMIN_EMAIL).get(0));
		importRows(token, row(store.getStoreUniqueName(), "", code, "3", "0", "2026-12-01", "2026-12-31"));
		assertThat((List<Map<String, Object>>) get("/api/promotions/organization?search=" + code, token).get("data"))
				.singleElement().satisfies(p -> assertThat(p).containsEntry("promotionCode", code)
						.containsEntry("storeKeyId", List.of(store.getStoreKeyId())));
	}
}
