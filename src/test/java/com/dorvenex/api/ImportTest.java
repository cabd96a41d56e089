/*
 * Drives the import endpoints under /api/imports end to end for a merchant administrator. An
 * in-memory xlsx sheet is uploaded, the returned header is given column mappings and validated,
 * and the staged rows are read back, corrected, approved and then checked in the repositories.
 * portal sets up the state each test relies on: a non-infinite subscription with a chosen store
 * limit and zero added stores, plus the id prefix that store ids count from. send picks multipart
 * headers for form bodies and bearer headers otherwise, so one helper serves uploads, corrections
 * and approvals. The tests cover store and product imports, the store limit, status changes and
 * deletion, the sample sheet and the place lookups.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.dorvenex.api.entity.OrderNumber;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.repo.ImportRepository;
import com.dorvenex.api.repo.OrderNumberRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.ProductsRepository;

/** Imports of stores and products in the portal: upload, validate, review and correct, approve, status, delete. */
class ImportTest extends PortalTestBase {

	static final String IMPORTS = "/api/imports";
	static final String[] STORE_HEADER = { "Store Unique Name", "Store Display Name", "Store Type", "Store Category",
			"Address", "City", "State", "Country", "Postal Code" };

	@Autowired
	OrderNumberRepository orderNumberRepository;
	@Autowired
	OrganizationStoreRepository storeRepository;
	@Autowired
	ImportRepository importRepository;
	@Autowired
	ProductsRepository productsRepository;

	/**
	 * Holds what later calls need: the organization for repository lookups, the token for
	 * requests, the prefix for expected store ids, and the subscription id for reading added
	 * stores back.
	 */
	record Portal(Organization organization, String token, String idPrefix, Long subscriptionId) {
	}

	/** A merchant's signed-in administrator whose subscription allows this many stores; store ids count from 1. */
	Portal portal(long eligibleStores) {
		PlatformUser admin = merchantAdmin();
		Organization organization = admin.getOrganization();
		// With the infinite plan off, eligibleStores applies, so the limit passed in is the one
		// approval checks against.
		organization.setInfinitePlan(false);
		organizationRepository.save(organization);
		OrganizationSubscription subscription = organizationSubscriptionRepository
				.findById(organization.getOrganizationSubscription().getOrganizationSubscriptionKeyId()).orElseThrow();
		// Starting added stores at zero means addedStores later reports only what this test's
		// approvals added.
		subscription.setAddedStores(0L);
		subscription.setEligibleStores(eligibleStores);
		organizationSubscriptionRepository.save(subscription);
		String idPrefix = unique("IM");
		// The OrderNumber saved with this prefix and 1 is what gives the first approved store the
		// prefix followed by "01".
		orderNumberRepository.save(new OrderNumber(idPrefix, 1, organization));
		return new Portal(organization, portalToken(admin), idPrefix, subscription.getOrganizationSubscriptionKeyId());
	}

	/**
	 * Writes each array as one row of string cells, row 0 first; called with no rows it gives a
	 * sheet with no rows, which the upload refuses as empty.
	 */
	static byte[] xlsx(String[]... rows) throws Exception {
		try (XSSFWorkbook workbook = new XSSFWorkbook()) {
			Sheet sheet = workbook.createSheet();
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					row.createCell(c).setCellValue(rows[r][c]);
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			workbook.write(bytes);
			return bytes.toByteArray();
		}
	}

	<T> T send(Portal portal, HttpMethod method, String path, Object body, Class<T> type) {
		// Forms go multipart and every other body, including null, goes with plain bearer headers.
		HttpHeaders headers = body instanceof MultiValueMap ? PlatformUserTest.multipart(portal.token())
				: bearer(portal.token());
		return call(method, IMPORTS + path, body, headers, type).getBody();
	}

	Map<String, Object> send(Portal portal, HttpMethod method, String path, Object body) {
		return send(portal, method, path, body, Map.class);
	}

	/** Uploads the sheet as an import of this type, then validates it with its columns taken by their headers. */
	int uploadAndValidate(Portal portal, String type, String[]... rows) throws Exception {
		// The bytes are built once and sent twice, with the upload and again with validation, so
		// both calls see the same sheet.
		byte[] file = xlsx(rows);
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("file", OrganizationStoreTest.file("import.xlsx", file));
		form.add("importName", unique("import-"));
		form.add("refNo", "REF-1");
		form.add("importType", type);
		form.add("fileName", "import.xlsx");
		// The upload's reply is the import header, reused as the validation body once sources are
		// added; its importId is what this method returns.
		Map<String, Object> header = send(portal, HttpMethod.POST, "", form);
		List<Map<String, Object>> sources = new ArrayList<>();
		// Maps each header cell to its column index, for example "Store Unique Name" to 0 and
		// "Postal Code" to 8 for STORE_HEADER, so columns are matched by their labels.
		for (int i = 0; i < rows[0].length; i++) {
			sources.add(Map.of("label", rows[0][i], "value", i));
		}
		header.put("sources", sources);
		HttpHeaders json = new HttpHeaders();
		json.setContentType(MediaType.APPLICATION_JSON);
		form = new LinkedMultiValueMap<>();
		form.add("file", OrganizationStoreTest.file("import.xlsx", file));
		// Wrapping the header in an HttpEntity with a JSON content type sends it as a JSON part
		// beside the file.
		form.add("importHeaderDTO", new HttpEntity<>(header, json));
		assertThat(send(portal, HttpMethod.POST, "/validate", form, String.class)).isEqualTo("imported successfully!");
		return (Integer) header.get("importId");
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> table(Map<String, Object> importList, int index) {
		return (List<Map<String, Object>>) ((List<Map<String, Object>>) importList.get("importListDTO")).get(index)
				.get("map");
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> listed(Portal portal, int importId) {
		// Lists every import with type=All and picks this one by id, so status flags can be
		// checked after each step; an absent import throws.
		List<Map<String, Object>> data = (List<Map<String, Object>>) send(portal, HttpMethod.GET, "?type=All", null)
				.get("data");
		return data.stream().filter(i -> i.get("importId").equals(importId)).findFirst().orElseThrow();
	}

	long addedStores(Portal portal) {
		// Read from the repository, not from the Portal record, so it reflects what approval
		// wrote.
		return organizationSubscriptionRepository.findById(portal.subscriptionId()).orElseThrow().getAddedStores();
	}

	@Test
	void storesAreImportedCorrectedAndApproved() throws Exception {
		// Ten eligible stores, so the limit plays no part in this test.
		Portal portal = portal(10);
		String blr = unique("BLR-"), pune = unique("PUN-"), ktm = unique("KTM-");
		int importId = uploadAndValidate(portal, "Store", STORE_HEADER,
				new String[] { blr, "Store A", "Kiosk", "Food", "1 MG Road", "Bengaluru", "Karnataka", "India", "560001" },
				new String[] { pune, "Store B", "Kiosk", "Food", "2 FC Road", "Pune", "Maharashtra", "India", "411001" },
				new String[] { ktm, "Store C", "Kiosk", "Food", "3 Durbar Marg", "Kathmandu", "Bagmati", "Nepal", "446000" });
		assertThat(listed(portal, importId)).containsEntry("status", "InProcess").containsEntry("isProcessed", true)
				.containsEntry("isApproved", false);

		Map<String, Object> data = send(portal, HttpMethod.GET, "/" + importId, null);
		List<Map<String, Object>> stores = table(data, 0);
		assertThat(stores).extracting(s -> s.get("storeUniqueName")).containsExactlyInAnyOrder(blr, pune, ktm);
		Map<String, Object> puneRow = stores.stream().filter(s -> pune.equals(s.get("storeUniqueName"))).findFirst()
				.orElseThrow();
		// Pune is refused as a city of Maharashtra, so the staged city is null while the state is
		// kept, and the row carries both mismatch comments.
		assertThat(puneRow).containsEntry("city", null).containsEntry("state", "Maharashtra");
		assertThat((List<String>) puneRow.get("comment")).contains("Invalid city: Pune for state: Maharashtra",
				"Country, city, and postal code are mismatched.");
		// Kiosk is not yet a store type of this organization, so it is staged once, inactive, to
		// be created on approval.
		assertThat(table(data, 1)).singleElement().satisfies(type -> assertThat(type).containsEntry("type", "Kiosk")
				.containsEntry("status", "Inactive").containsEntry("comment", "Needs to be created"));

		// The correction gives a matching city and postal code; the row keeps its state and
		// becomes Active.
		Map<String, Object> corrected = send(portal, HttpMethod.PUT, "/store/" + puneRow.get("storeTempId"),
				Map.of("storeUniqueName", pune, "city", "Mumbai", "country", "India", "postalCode", "400001"));
		assertThat(corrected).containsEntry("city", "Mumbai").containsEntry("state", "Maharashtra")
				.containsEntry("postalCode", "400001").containsEntry("status", "Active");
		Map<String, Object> ktmRow = stores.stream().filter(s -> ktm.equals(s.get("storeUniqueName"))).findFirst()
				.orElseThrow();
		assertThat(ktmRow).containsEntry("status", "Risk");
		// The Nepal row stays Risk even after a country and a four-digit postal code are given,
		// and it is not among the stores that approval creates.
		assertThat(send(portal, HttpMethod.PUT, "/store/" + ktmRow.get("storeTempId"),
				Map.of("storeUniqueName", ktm, "country", "India", "postalCode", "4460"))).containsEntry("status", "Risk");
		Object typeId = table(data, 1).get(0).get("typeId");
		// Renaming the staged type to Outlet makes it Active, and after approval Outlet, not
		// Kiosk, is the only store type.
		assertThat(send(portal, HttpMethod.PUT, "/store-type/" + typeId, Map.of("type", "Outlet")))
				.containsEntry("typeId", typeId).containsEntry("type", "Outlet").containsEntry("status", "Active");

		// Approval is sent import data fetched just before it, so the corrections made above are
		// included.
		assertThat(send(portal, HttpMethod.POST, "/approve", send(portal, HttpMethod.GET, "/" + importId, null),
				String.class)).isEqualTo("Import approved and processed successfully.");
		OrganizationStore bengaluru = storeRepository.findByOrganizationAndStoreUniqueNameIgnoreCase(portal.organization(), blr);
		assertThat(bengaluru.getLatitude()).isEqualTo("12.9762");
		// The first store created gets the saved prefix followed by its counter as two digits,
		// "01".
		assertThat(bengaluru.getStoreUniqueId()).isEqualTo(portal.idPrefix() + "01");
		assertThat(bengaluru.getStoreCategory()).isEqualTo("Food");
		OrganizationStore mumbai = storeRepository.findByOrganizationAndStoreUniqueNameIgnoreCase(portal.organization(), pune);
		assertThat(mumbai.getCity()).isEqualTo("Mumbai");
		assertThat(mumbai.getLongitude()).isEqualTo("72.8354");
		// Two stores, Bengaluru and the corrected Mumbai row; the Risk row is not counted.
		assertThat(addedStores(portal)).isEqualTo(2);
		assertThat(call(HttpMethod.GET, "/api/organization-stores/dropdown/type", null, bearer(portal.token()), List.class)
				.getBody()).containsExactly("Outlet");
		assertThat(listed(portal, importId)).containsEntry("status", "Done").containsEntry("isApproved", true);
		// Fetching an import that is already approved returns a message instead of its data.
		assertThat(send(portal, HttpMethod.GET, "/" + importId, null)).containsEntry("message", "Import is already approved");
	}

	@Test
	void productsAreImportedWithTheirBrandCategoriesAndStorePrices() throws Exception {
		Portal portal = portal(10);
		OrganizationStore newStore = new OrganizationStore();
		newStore.setOrganization(portal.organization());
		newStore.setStoreUniqueName(unique("S-"));
		newStore.setStatus((short) 1);
		OrganizationStore store = storeRepository.save(newStore);
		String code = unique("P-"), brand = unique("Brand-");
		// The product row packs lists in parentheses: categories separated by commas, store names,
		// and store prices as name:price, so ":90" comes back as ":90.00".
		int importId = uploadAndValidate(portal, "Product",
				new String[] { "Product Code", "Bar Code", "Product Name", "HSN Code", "Brand", "SKU", "Category",
						"Store Unique Name", "Store Selling Price", "Selling Price", "Quantity", "SP Inclusive Tax",
						"Min Selling Price", "Purchase Price" },
				new String[] { code, "890123", "Green Tea", "0902", brand, unique("SKU-"), "(Drinks,Tea)",
						"(" + store.getStoreUniqueName() + ")", "(" + store.getStoreUniqueName() + ":90)", "100", "5",
						"true", "80", "50" });
		Map<String, Object> data = send(portal, HttpMethod.GET, "/" + importId, null);
		// The staged product keeps its store prices as strings with two decimals, and brands and
		// categories are staged as tables of their own.
		assertThat(table(data, 0)).singleElement().satisfies(p -> assertThat(p).containsEntry("productCode", code)
				.containsEntry("storesSellingPrice", List.of(store.getStoreUniqueName() + ":90.00")));
		assertThat(table(data, 1)).singleElement().satisfies(b -> assertThat(b).containsEntry("name", brand));
		assertThat(table(data, 2)).extracting(c -> c.get("name")).containsExactlyInAnyOrder("Drinks", "Tea");

		// Approval is sent the staged data exactly as fetched, with no corrections.
		assertThat(send(portal, HttpMethod.POST, "/approve", data, String.class))
				.isEqualTo("Import approved and processed successfully.");
		Products product = productsRepository.findByProductCodeAndOrganization(code, portal.organization()).orElseThrow();
		assertThat(product.getProductName()).isEqualTo("Green Tea");
		assertThat(product.getBrand().getName()).isEqualTo(brand);
		assertThat(product.getSellingPrice()).isEqualByComparingTo("100");
		assertThat(product.getMinSellingPrice()).isEqualByComparingTo("80");
		// The product's store link carries the store price of 90, apart from the product's own
		// selling price of 100.
		assertThat(product.getStores()).singleElement()
				.satisfies(s -> assertThat(s.getSellingPrice()).isEqualByComparingTo("90"));
	}

	@Test
	void unplacedRowsAreSkippedAndTheStoreLimitUndoesTheApproval() throws Exception {
		// One eligible store, so the first import can create only one of its two rows.
		Portal portal = portal(1);
		String blr = unique("BLR-"), pune = unique("PUN-"), chennai = unique("CHE-");
		int first = uploadAndValidate(portal, "Store", STORE_HEADER,
				new String[] { blr, "A", "Kiosk", "Food", "1 MG Road", "Bengaluru", "Karnataka", "India", "560001" },
				new String[] { pune, "B", "Kiosk", "Food", "2 FC Road", "Pune", "Maharashtra", "India", "411001" });
		// Pune stays staged with its refused city, so only Bengaluru is created and the count
		// reaches the limit of one.
		send(portal, HttpMethod.POST, "/approve", send(portal, HttpMethod.GET, "/" + first, null), String.class);
		assertThat(storeRepository.findByOrganizationAndStoreUniqueNameIgnoreCase(portal.organization(), blr)).isNotNull();
		assertThat(storeRepository.findByOrganizationAndStoreUniqueNameIgnoreCase(portal.organization(), pune)).isNull();
		assertThat(addedStores(portal)).isEqualTo(1);

		int second = uploadAndValidate(portal, "Store", STORE_HEADER,
				new String[] { chennai, "C", "Kiosk", "Food", "3 Beach Road", "Chennai", "Tamil Nadu", "India", "600001" });
		// With the limit used up, approving another store answers status 0, creates nothing and
		// leaves the import unapproved.
		assertThat(send(portal, HttpMethod.POST, "/approve", send(portal, HttpMethod.GET, "/" + second, null)))
				.containsEntry("status", 0).extracting(m -> (String) m.get("message")).asString()
				.contains("eligible Stores limit -2/1");
		assertThat(storeRepository.findByOrganizationAndStoreUniqueNameIgnoreCase(portal.organization(), chennai)).isNull();
		assertThat(addedStores(portal)).isEqualTo(1);
		assertThat(listed(portal, second)).containsEntry("isApproved", false);
	}

	@Test
	void importsChangeStatusAndAreDeleted() throws Exception {
		Portal portal = portal(1);
		int importId = uploadAndValidate(portal, "Store", STORE_HEADER,
				new String[] { unique("H-"), "H", "Kiosk", "Food", "4 Road", "Hyderabad", "Telangana", "India", "500001" });
		// Hold is accepted as a status change, while Done is refused by this endpoint.
		assertThat(send(portal, HttpMethod.PATCH, "/" + importId + "/status?status=Hold", null, String.class))
				.isEqualTo("Status changed to Hold successfully");
		assertThat(listed(portal, importId)).containsEntry("status", "Hold");
		assertThat(send(portal, HttpMethod.PATCH, "/" + importId + "/status?status=Done", null))
				.containsEntry("message", "Invalid status value: Done");
		assertThat(send(portal, HttpMethod.DELETE, "/" + importId, null, String.class))
				.isEqualTo("Import was successfully deleted.");
		// After deletion the import is gone from the repository, not only marked.
		assertThat(importRepository.findById(importId)).isEmpty();

		// An empty workbook is refused at upload; a sheet holding only the header row is accepted,
		// but reading it back reports that it still needs validation.
		assertThat(send(portal, HttpMethod.POST, "", uploadForm(xlsx()))).containsEntry("message",
				"The uploaded file is empty or has no header row.");
		Map<String, Object> header = send(portal, HttpMethod.POST, "", uploadForm(xlsx(STORE_HEADER)));
		assertThat(send(portal, HttpMethod.GET, "/" + header.get("importId"), null)).containsEntry("message",
				"Import needs validation");
	}

	/**
	 * Sends only the file and the import type, unlike uploadAndValidate, which also names the
	 * import and gives a reference.
	 */
	static MultiValueMap<String, Object> uploadForm(byte[] file) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("file", OrganizationStoreTest.file("import.xlsx", file));
		form.add("importType", "Store");
		return form;
	}

	@Test
	void sampleSheetsAndPlaces() throws Exception {
		Portal portal = portal(1);
		// The product sample is two rows: a header of twenty columns and one example row.
		List<List<String>> product = OrganizationStoreTest.rows(send(portal, HttpMethod.GET, "/sample?type=Product", null, byte[].class));
		assertThat(product).hasSize(2);
		assertThat(product.get(0)).hasSize(20).startsWith("Product Code", "Bar Code").endsWith("Purchase Price");
		assertThat(product.get(1)).startsWith("P001", "1234567890");
		// The place lookups give India as the only country, five states for it including Tamil
		// Nadu, Bengaluru as the only city of Karnataka, and no states for Nepal.
		assertThat(send(portal, HttpMethod.GET, "/countries", null, List.class)).containsExactly("India");
		assertThat(send(portal, HttpMethod.GET, "/states?country=India", null, List.class)).hasSize(5).contains("Tamil Nadu");
		assertThat(send(portal, HttpMethod.GET, "/cities?state=Karnataka", null, List.class)).containsExactly("Bengaluru");
		assertThat(send(portal, HttpMethod.GET, "/states?country=Nepal", null, List.class)).isEmpty();
	}
}
