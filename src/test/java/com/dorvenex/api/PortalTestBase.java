package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.LinkedMultiValueMap;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformRoleAccessLevel;
import com.dorvenex.api.entity.PlatformRoleFeatures;
import com.dorvenex.api.entity.PlatformRoleFeaturesGroup;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.PlatformRoleAccessLevelRepository;
import com.dorvenex.api.repo.PlatformRoleFeaturesGroupRepository;
import com.dorvenex.api.repo.PlatformRoleFeaturesRepository;
import com.dorvenex.api.repo.PlatformRoleRepository;
import com.dorvenex.api.repo.PlatformUserRepository;

/**
 * Portal sign-in for tests: saves organizations, roles and platform users (BCrypt passwords) and
 * signs them in through {@code /api/platform-user/login}.
 */
abstract class PortalTestBase extends ApiTestBase {

	/**
	 * Organization types passed to organization(). platformUser() derives the user type from them.
	 */
	static final short DORVENEX = 0;
	static final short MERCHANT = 1;
	/**
	 * The plain text every test user signs in with. Only its encoded form is stored.
	 */
	static final String PASSWORD = "Secret#123";

	@Autowired
	PasswordEncoder passwordEncoder;
	@Autowired
	OrganizationRepository organizationRepository;
	@Autowired
	OrganizationSubscriptionRepository organizationSubscriptionRepository;
	@Autowired
	PlatformUserRepository platformUserRepository;
	@Autowired
	PlatformRoleRepository platformRoleRepository;
	@Autowired
	PlatformRoleFeaturesGroupRepository featuresGroupRepository;
	@Autowired
	PlatformRoleFeaturesRepository featuresRepository;
	@Autowired
	PlatformRoleAccessLevelRepository accessLevelRepository;

	/**
	 * Appends the first eight characters of a random UUID, so unique("org-") gives "org-" followed
	 * by eight hex digits. This keeps records saved by different tests from sharing names or
	 * emails.
	 */
	static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * An active organization (type 0: the platform's own, 1: a merchant) whose subscription runs 30
	 * more days, with no staff counted yet.
	 */
	Organization organization(short type) {
		Organization organization = new Organization();
		String name = unique("org-");
		organization.setOrganizationName(name);
		organization.setDisplayName(name);
		organization.setPrimaryEmailId(name + "@org.example");
		organization.setOrganizationType(type);
		organization.setStatus((short) 1);
		organization.setDeleted(false);
		// Thirty days ahead, so sign-in is not refused for an expired subscription.
		organization.setSubscriptionValidTill(Date.from(Instant.now().plus(30, ChronoUnit.DAYS)));
		// The organization is saved before the subscription that refers to it, then saved again to
		// link that subscription.
		organization = organizationRepository.save(organization);
		OrganizationSubscription subscription = new OrganizationSubscription();
		subscription.setOrganization(organization);
		subscription.setStatus((short) 1);
		subscription.setAddedStaff(0L);
		subscription.setAddedMarketing(0L);
		organization.setOrganizationSubscription(organizationSubscriptionRepository.save(subscription));
		return organizationRepository.save(organization);
	}

	/** The one "Staff" menu feature of this organization type (saved on first use). */
	PlatformRoleFeatures staffFeature(short orgType) {
		// Reuses the existing Staff feature of this type. The group and feature are saved only
		// when none exists, so all organizations of one type share it.
		return featuresRepository.findByOrgType(orgType).stream().filter(f -> f.getFeatureName().equals("Staff"))
				.findFirst().orElseGet(() -> {
					PlatformRoleFeaturesGroup group = featuresGroupRepository
							.save(new PlatformRoleFeaturesGroup(0, "Staff", 1, orgType, false, "users"));
					return featuresRepository.save(new PlatformRoleFeatures(0, "Staff", orgType, "/staff", 1, group));
				});
	}

	/** An active role of the organization that may read and write the "Staff" feature. */
	PlatformRole role(Organization organization, String roleName) {
		PlatformRole role = platformRoleRepository.save(new PlatformRole(0, organization.getOrganizationType(), roleName,
				organization, (short) 1, false));
		// Gives the role access to the Staff feature, which sign-in reports as the user's single
		// permission.
		accessLevelRepository.save(new PlatformRoleAccessLevel(0, staffFeature(organization.getOrganizationType()), role,
				true, true, false, true, true));
		return role;
	}

	/** A default-profile user of the organization with {@link #PASSWORD}, holding these roles. */
	PlatformUser platformUser(Organization organization, String email, PlatformRole... roles) {
		PlatformUser user = new PlatformUser();
		user.setEmail(email);
		user.setUsername(unique("user-"));
		user.setFirstName("First");
		// Stored encoded with the application's PasswordEncoder, so signing in with PASSWORD
		// matches it.
		user.setPassword(passwordEncoder.encode(PASSWORD));
		user.setOrganization(organization);
		// Merchant organizations give "Merchant", which JWT checking reports back.
		user.setUserType(organization.getOrganizationType() == DORVENEX ? "Dorvenex" : "Merchant");
		user.setSetDefaultProfile(true);
		// Copied into a modifiable list, because List.of is not modifiable.
		user.setRoles(new ArrayList<>(List.of(roles)));
		return platformUserRepository.save(user);
	}

	/** The administrator of a new merchant organization. */
	PlatformUser merchantAdmin() {
		Organization organization = organization(MERCHANT);
		PlatformUser admin = platformUser(organization, unique("admin-") + "@shop.example",
				role(organization, "Administrator"));
		// Set after the first save, so the user is saved a second time.
		admin.setAdmin(true);
		return platformUserRepository.save(admin);
	}

	/** The body is the user with permissions in a list, or an error ({@code status} 0 and a message). */
	ResponseEntity<Object> login(String email, String password) {
		return call(HttpMethod.POST, "/api/platform-user/login", Map.of("email", email, "password", password), null,
				Object.class);
	}

	/** Signs the user in with {@link #PASSWORD}; returns the bearer token. */
	String portalToken(PlatformUser user) {
		// The header carries "Bearer " followed by the token, and those seven characters are cut
		// off.
		String header = login(user.getEmail(), PASSWORD).getHeaders().getFirst("Authorization");
		assertThat(header).startsWith("Bearer ");
		return header.substring(7);
	}

	/** Uploads, as the form's file, a workbook of these rows under a header row, each cell as text. */
	@SafeVarargs
	final Object uploadRows(String url, String fileName, String token, List<String>... rows) throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet();
		// Row 0 is the header, with only its first cell filled. Data rows start at 1, and every
		// cell, numbers and dates included, is written as a string.
		sheet.createRow(0).createCell(0).setCellValue("Organization");
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r + 1);
			for (int c = 0; c < rows[r].size(); c++) {
				row.createCell(c).setCellValue(rows[r].get(c));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		workbook.write(bytes);
		return upload(url, fileName, token, bytes.toByteArray());
	}

	/** Uploads these bytes as the form's file of this name. */
	Object upload(String url, String fileName, String token, byte[] content) {
		LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		// ByteArrayResource has no file name of its own. Supplying one makes the part a file
		// upload under this name.
		form.add("file", new ByteArrayResource(content) {
			@Override
			public String getFilename() {
				return fileName;
			}
		});
		return call(HttpMethod.POST, url, form, PlatformUserTest.multipart(token), Object.class).getBody();
	}
}
