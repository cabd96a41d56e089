package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.PlatformUser;

/**
 * Exports the organization's users to Excel and imports that same workbook back.
 */
class PlatformUserExcelTest extends PortalTestBase {

	@Test
	void exportsTheOrganizationsUsersAndImportsThemBack() throws Exception {
		PlatformUser admin = merchantAdmin();
		Organization organization = admin.getOrganization();
		PlatformUser staff = platformUser(organization, unique("staff-") + "@shop.example", role(organization, "Staff"));
		staff.setLastName("Rao");
		staff.setMobileNumber("9876543210");
		platformUserRepository.save(staff);
		String token = portalToken(admin);

		byte[] workbook = call(HttpMethod.GET, "/api/platform-user/exportExcel", null, bearer(token), byte[].class)
				.getBody();
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(workbook)).getSheetAt(0);
		List<List<String>> rows = new ArrayList<>();
		for (Row row : sheet) {
			List<String> cells = new ArrayList<>();
			// DataFormatter gives each cell as displayed text, so the mobile number compares as a
			// string.
			row.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
			rows.add(cells);
		}
		assertThat(rows.get(0)).containsExactly("First Name", "Last Name", "Email", "Username", "Organization Name",
				"UserType", "Mobile Number");
		// Two data rows: the admin and the staff user, whose first name comes from
		// platformUser(...).
		assertThat(rows.subList(1, rows.size())).hasSize(2).contains(List.of("First", "Rao", staff.getEmail(),
				staff.getUsername(), organization.getOrganizationName(), "Merchant", "9876543210"));

		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		// ByteArrayResource has no filename by default, and a multipart part without one is not
		// sent as a file.
		form.add("file", new ByteArrayResource(workbook) {
			@Override
			public String getFilename() {
				return "platform_users.xlsx";
			}
		});
		List<Map<String, Object>> imported = call(HttpMethod.POST, "/api/platform-user/importExcel", form,
				PlatformUserTest.multipart(token), List.class).getBody();
		// Importing the export answers a row for each user in it, the admin included.
		assertThat(imported).extracting(u -> u.get("email")).containsExactlyInAnyOrder(admin.getEmail(), staff.getEmail());
		assertThat(imported).allSatisfy(u -> assertThat(u).containsEntry("organizationName",
				organization.getOrganizationName()));
		// The import adds new users with the same email instead of changing existing ones, so the
		// copy is the user with a different key.
		PlatformUser copy = platformUserRepository.findByEmail(staff.getEmail()).stream()
				.filter(u -> !u.getPUserKeyId().equals(staff.getPUserKeyId())).findFirst().orElseThrow();
		assertThat(copy.getOrganization().getOrganizationKeyId()).isEqualTo(organization.getOrganizationKeyId());
		assertThat(List.of(copy.getFirstName(), copy.getLastName(), copy.getUsername(), copy.getMobileNumber()))
				.containsExactly("First", "Rao", staff.getUsername(), "9876543210");
	}
}
