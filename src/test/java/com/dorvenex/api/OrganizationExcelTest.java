/*
 * Drives the organization spreadsheet endpoints over HTTP: the export is parsed back cell by cell,
 * while the organization import and the store import are fed workbooks built in memory. workbook
 * turns rows of plain Java values into xlsx bytes, and upload sends those bytes as a named
 * multipart file part, so each import test is workbook followed by upload. The database is shared
 * with the other test classes, so the export and store tests first patch incomplete rows through
 * JdbcTemplate, and every test tells its own rows apart by unique names and emails.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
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
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.repo.OrganizationStoreRepository;

class OrganizationExcelTest extends OrganizationTestBase {

	/**
	 * Runs the raw UPDATE statements that fill in columns that rows saved by other tests left
	 * null.
	 */
	@Autowired
	JdbcTemplate jdbc;
	@Autowired
	OrganizationStoreRepository storeRepository;

	/** A workbook of one sheet with these rows; a Double, Boolean or String cell per value, none for null. */
	static byte[] workbook(List<List<Object>> rows) throws Exception {
		// Both resources close at the end; the workbook must be written to the stream before
		// toByteArray returns the finished bytes.
		try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = workbook.createSheet();
			// Row and column indexes follow list positions, so a null value leaves that cell
			// undefined rather than blank, and a shorter row simply has no cells past its end.
			for (int r = 0; r < rows.size(); r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows.get(r).size(); c++) {
					Object value = rows.get(r).get(c);
					// Only a Double becomes a numeric cell, and an Integer or any other object
					// falls through to the text branch: 1.0 gives a number, while 1 or "1" gives
					// the text 1.
					if (value instanceof Double number) {
						row.createCell(c).setCellValue(number);
					} else if (value instanceof Boolean flag) {
						row.createCell(c).setCellValue(flag);
					} else if (value != null) {
						row.createCell(c).setCellValue(value.toString());
					}
				}
			}
			workbook.write(out);
			return out.toByteArray();
		}
	}

	<T> ResponseEntity<T> upload(String url, byte[] file, String fileName, Class<T> type) {
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		// ByteArrayResource has no filename of its own; overriding getFilename sends the part as a
		// file with this name, and the store import judges the upload by that name's extension.
		form.add("file", new ByteArrayResource(file) {
			@Override
			public String getFilename() {
				return fileName;
			}
		});
		// Every upload carries a staff token, whatever the test.
		return call(HttpMethod.POST, url, form, bearer(staffToken()), type);
	}

	@Test
	void exportListsEveryOrganizationWithItsPlan() throws Exception {
		String staff = staffToken();
		// The 12 given to plan shows up below as the twelve months between the exported Valid From
		// and Valid Till dates.
		Map<String, Object> created = merchantAccount(staff, plan(staff, unique("Gold "), "Year", 12, 1200));
		// every organization is exported: rows other tests saved without a type or a plan are given them first
		jdbc.update("UPDATE organizations SET organizationType = 1 WHERE organizationType IS NULL");
		jdbc.update("UPDATE organization_subscriptions SET plan_id = ? WHERE plan_id IS NULL", freePlan().getSubscriptionKeyId());

		ResponseEntity<byte[]> response = call(HttpMethod.GET, "/api/organization/exportExcel", null, bearer(staff),
				byte[].class);
		assertThat(response.getHeaders().getFirst("Content-Disposition")).isEqualTo("attachment; filename=organizations_data.xlsx");
		List<List<String>> rows = new ArrayList<>();
		// Reads the first sheet, and DataFormatter renders each cell as its displayed text. The
		// row iterator visits only defined cells, so the fixed indexes used below assume that the
		// merchant's row has all ten columns filled.
		for (Row row : WorkbookFactory.create(new ByteArrayInputStream(response.getBody())).getSheetAt(0)) {
			List<String> cells = new ArrayList<>();
			row.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
			rows.add(cells);
		}
		assertThat(rows.get(0)).containsExactly("Organization Name", "Organization Type", "Subscription Name",
				"Subscription Valid From", "Subscription Valid Till", "Status", "City", "State", "Country", "Primary Email");
		// The sheet holds one header row plus exactly one row per stored organization.
		assertThat(rows).hasSize((int) organizationRepository.count() + 1);
		// Primary Email, column 9, picks out the merchant, because its email is unique to this
		// run.
		List<String> merchant = rows.stream().filter(r -> r.get(9).equals(created.get("primaryEmailId"))).findFirst()
				.orElseThrow();
		// The export writes the type in upper case, unlike the Merchant text that the JSON
		// endpoints return.
		assertThat(merchant.subList(0, 3)).containsExactly((String) created.get("organizationName"), "MERCHANT",
				(String) created.get("activeSubscriptionName"));
		// startsWith is used because the cell may carry more than the ISO date; with the plan's 12
		// months, the till date is today plus twelve months.
		assertThat(merchant.get(3)).startsWith(LocalDate.now().toString());
		assertThat(merchant.get(4)).startsWith(LocalDate.now().plusMonths(12).toString());
		assertThat(merchant.subList(5, 9)).containsExactly("Active", "Pune", "N/A", "India");
	}

	@Test
	void importSavesTheRowsOfAWorkbookOrNoneOfThem() throws Exception {
		String first = unique("imp-") + "@shop.example";
		String second = unique("imp-") + "@maker.example";
		// The assertions below tie values to positions: 0 name, 1 display name, 2 type, 5 city, 8
		// postal code, 9 status, 10 email, 11 auto subscription and 15 deleted.
		List<Object> header = List.of("Name", "Display", "Type", "-", "-", "City", "State", "Country", "Postal Code",
				"Status", "Email", "Auto", "-", "-", "-", "Deleted");
		// Copied into an ArrayList because List.of is immutable, and the second run edits these
		// rows with set.
		List<Object> shop = new ArrayList<>(List.of("Leaf Shop", "Leaf", 1.0, "", "", "Pune", "MH", "India", "411001",
				1.0, first, true, "", "", "", false));
		// The maker row stops at column 11, so it has no deleted cell at all. Types 1.0 and 2.0
		// come back as Merchant and Manufacturer, and statuses 1.0 and 24.0 are stored as 1 and
		// 24.
		List<Object> maker = new ArrayList<>(List.of("Leaf Works", "Works", 2.0, "", "", "Nagpur", "MH", "India", "440001",
				24.0, second, false));
		List<Map<String, Object>> imported = upload("/api/organization/importExcel",
				workbook(List.of(header, shop, maker)), "organizations.xlsx", List.class).getBody();
		// The reply lists the saved organizations in sheet order.
		assertThat(imported).extracting(o -> o.get("primaryEmailId")).containsExactly(first, second);
		assertThat(imported).extracting(o -> o.get("organizationType")).containsExactly("Merchant", "Manufacturer");
		Organization stored = organizationRepository.findById((Integer) imported.get(0).get("organizationKeyId")).orElseThrow();
		assertThat(List.of(stored.getOrganizationName(), stored.getDisplayName(), stored.getCity(), stored.getPostalCode()))
				.containsExactly("Leaf Shop", "Leaf", "Pune", "411001");
		assertThat(stored.getStatus()).isEqualTo((short) 1);
		assertThat(stored.getAutoSubscription()).isTrue();
		assertThat(stored.getDeleted()).isFalse();
		Organization works = organizationRepository.findByPrimaryEmailId(second).get(0);
		assertThat(works.getOrganizationType()).isEqualTo(MANUFACTURER);
		assertThat(works.getStatus()).isEqualTo((short) 24);

		// a type written as text stops the import before anything is saved
		String third = unique("imp-") + "@shop.example";
		// The shop row stays valid but gets an unused email, so an empty lookup afterwards shows
		// that it was not kept, even though it comes before the failing row.
		shop.set(10, third);
		// Only this cell changes in kind: it holds text where the first run had the number 2.0.
		maker.set(2, "Manufacturer");
		maker.set(10, unique("imp-") + "@maker.example");
		assertThat(upload("/api/organization/importExcel", workbook(List.of(header, shop, maker)), "organizations.xlsx",
				String.class).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
		assertThat(organizationRepository.findByPrimaryEmailId(third)).isEmpty();
	}

	@Test
	void storeImportAddsTheStoresWhoseUniqueNameIsNew() throws Exception {
		// stores other tests saved without a unique name are given one (the import compares every store's)
		jdbc.update("UPDATE organization_stores SET store_unique_name = CONCAT('store-', store_key_id) WHERE store_unique_name IS NULL");
		// Saved straight through the repository with a display name that the sheet tries to change
		// to Renamed.
		OrganizationStore existing = new OrganizationStore();
		existing.setStoreUniqueName(unique("old-store-"));
		existing.setStoreDisplayName("Old display");
		existing.setStatus((short) 1);
		storeRepository.save(existing);
		String fresh = unique("new-store-");
		// Status is the text Active here, unlike the numeric status of the organization import,
		// and it is stored as 1.
		byte[] file = workbook(List.of(
				List.of("Store Unique Name", "Store Display Name", "Address 1", "City", "State", "Country", "Postal Code", "Status"),
				List.of(existing.getStoreUniqueName(), "Renamed", "1 Lane", "Pune", "MH", "India", "411001", "Active"),
				List.of(fresh, "New display", "12 MG Road", "Pune", "MH", "India", "411002", "Active")));

		ResponseEntity<String> response = upload("/api/organization/import/organization", file, "stores.xlsx", String.class);
		assertThat(response.getBody()).isEqualTo("File Access Successfully");
		// singleElement shows that the known name was not added again, and the kept display name
		// shows that the existing store was not overwritten.
		assertThat(storeRepository.findByStoreUniqueName(existing.getStoreUniqueName())).singleElement()
				.satisfies(s -> assertThat(s.getStoreDisplayName()).isEqualTo("Old display"));
		assertThat(storeRepository.findByStoreUniqueName(fresh)).singleElement().satisfies(s -> {
			assertThat(List.of(s.getStoreDisplayName(), s.getAddress(), s.getCity(), s.getPostalCode()))
					.containsExactly("New display", "12 MG Road", "Pune", "411002");
			assertThat(s.getStatus()).isEqualTo((short) 1);
			assertThat(s.getCreatedOn()).isNotNull();
		});

		// The same xlsx bytes under a .csv name are refused, so the check goes by the filename
		// alone.
		response = upload("/api/organization/import/organization", file, "stores.csv", String.class);
		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
		assertThat(response.getBody()).isEqualTo("Only Excel files with .xls or .xlsx extension are allowed.");
	}
}
