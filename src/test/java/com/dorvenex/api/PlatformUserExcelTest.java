/*
 * Takes an organization's platform users through the Excel export and back through the import, as
 * the merchant administrator. The exported sheet is read with Apache POI, a new row is added to
 * that same sheet, and the whole workbook is uploaded again. The rows already in the organization
 * are skipped, and the new one becomes a user with a seat, a role and a mailed password. The staff
 * seat limit is set to one, so the next new row is refused and nothing is saved.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformUser;

class PlatformUserExcelTest extends PortalTestBase {

	@Test
	void exportsTheOrganizationsUsersAndImportsThemBack() throws Exception {
		PlatformUser admin = merchantAdmin();
		Organization organization = admin.getOrganization();
		// A second user with a Staff role, so the export has two data rows.
		PlatformUser staff = platformUser(organization, unique("staff-") + "@shop.example", role(organization, "Staff"));
		staff.setLastName("Rao");
		staff.setMobileNumber("9876543210");
		platformUserRepository.save(staff);
		String token = portalToken(admin);

		byte[] workbook = call(HttpMethod.GET, "/api/platform-user/exportExcel", null, bearer(token), byte[].class)
				.getBody();
		// The sheet is kept so rows can be added and the same workbook uploaded again.
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(workbook)).getSheetAt(0);
		List<List<String>> rows = new ArrayList<>();
		for (Row row : sheet) {
			List<String> cells = new ArrayList<>();
			// DataFormatter gives each cell's displayed text, so the mobile number compares as a
			// string.
			row.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
			rows.add(cells);
		}
		assertThat(rows.get(0)).containsExactly("First Name", "Last Name", "Email", "Username", "Organization Name",
				"UserType", "Mobile Number");
		// The admin's row and the staff row; only the staff row is compared field by field.
		assertThat(rows.subList(1, rows.size())).hasSize(2).contains(List.of("First", "Rao", staff.getEmail(),
				staff.getUsername(), organization.getOrganizationName(), "Merchant", "9876543210"));

		// the exported users are in the organization already; a new row takes a seat, the Staff role and a mailed password
		OrganizationSubscription plan = organizationSubscriptionRepository.findByOrganization(organization).get(0);
		// One staff seat, which the first new row fills.
		plan.setEligibleStaff(1L);
		organizationSubscriptionRepository.save(plan);
		String email = unique("new-") + "@shop.example";
		// Row 3 follows the header and the two exported rows. getPhysicalNumberOfCells grows with
		// each cell created, so the values land in columns 0 to 6 in order. The organization
		// column is left empty, yet the user is created in the importer's organization.
		Row added = sheet.createRow(3);
		List.of("Meera", "Iyer", email, unique("meera-"), "", "Merchant", "9876543211").forEach(
				value -> added.createCell(added.getPhysicalNumberOfCells()).setCellValue(value));
		List<Map<String, Object>> imported = (List<Map<String, Object>>) upload("/api/platform-user/importExcel",
				"platform_users.xlsx", token, bytes(sheet));
		// Only the new row comes back, and the staff email still matches a single user, so the
		// exported rows were not duplicated.
		assertThat(imported).extracting(u -> u.get("email")).containsExactly(email);
		assertThat(platformUserRepository.findByEmail(staff.getEmail())).hasSize(1);
		PlatformUser copy = platformUserRepository.findByEmail(email).get(0);
		assertThat(copy.getOrganization().getOrganizationKeyId()).isEqualTo(organization.getOrganizationKeyId());
		assertThat(copy.getRoles()).extracting(PlatformRole::getRoleName).containsExactly("Staff");
		assertThat(organizationSubscriptionRepository.findByOrganization(organization).get(0).getAddedStaff()).isEqualTo(1);
		// The welcome mail carries the generated password after a bold label, and logging in with
		// it gives a bearer token.
		Matcher password = Pattern.compile("<b>Password:</b> (\\S+)</li>").matcher(mailTo(email, 1));
		assertThat(password.find()).isTrue();
		assertThat(login(email, password.group(1)).getHeaders().getFirst("Authorization")).startsWith("Bearer ");

		// A new email and username make the row new again. With the one seat used, the import is
		// refused as 2/1 and that user is not saved.
		added.getCell(2).setCellValue(unique("more-") + "@shop.example");
		added.getCell(3).setCellValue(unique("more-"));
		assertThat(upload("/api/platform-user/importExcel", "platform_users.xlsx", token, bytes(sheet))).isEqualTo(
				Map.of("status", 0, "message", "Your organization's subscription has exceeded the eligible user limit - 2/1."));
		assertThat(platformUserRepository.findByEmail(added.getCell(2).getStringCellValue())).isEmpty();
	}

	static byte[] bytes(Sheet sheet) throws Exception {
		// Writes the whole workbook holding the sheet, ready for upload; PromotionPortalTest uses
		// it as well.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sheet.getWorkbook().write(out);
		return out.toByteArray();
	}
}
