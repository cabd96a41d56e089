/*
 * Exercises merchant accounts made three ways: by staff on a chosen plan, by a manufacturer for
 * its own merchants, and by an invited merchant that fills in its form before staff approve it.
 * Each test creates the account through the API, then reads the organization, its subscription,
 * roles, documents and admin user back from the repositories. Updates go as multipart forms built
 * by form, with small byte files attached, and the tests check both the stored changes and the
 * refusals for taken names or emails and for callers without access. maker calls freePlan before
 * manufacturerAdmin, and the merchants its manufacturer creates report the Free plan.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.entity.UploadedFile;
import com.dorvenex.api.repo.OrderNumberRepository;
import com.dorvenex.api.repo.StoreTypeRepository;
import com.dorvenex.api.repo.SubscriptionPaymentRepository;
import com.dorvenex.api.repo.UploadedFileRepository;

class MerchantTest extends OrganizationTestBase {

	/**
	 * Organization type code expected on the roles of a merchant that a manufacturer creates.
	 */
	static final short MERCHANT_AND_MANUFACTURER = 3;

	@Autowired
	UploadedFileRepository documentRepository;
	@Autowired
	StoreTypeRepository storeTypeRepository;
	@Autowired
	SubscriptionPaymentRepository paymentRepository;
	@Autowired
	OrderNumberRepository orderNumberRepository;

	/**
	 * Formats only the date part, so comparisons hold at day level whatever the time of day.
	 */
	static String day(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	static ByteArrayResource file(String name) {
		// A three-byte body is enough for an upload; getFilename is overridden so the multipart
		// part carries a file name.
		return new ByteArrayResource(new byte[] { 1, 2, 3 }) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	/** A multipart form of these fields. */
	static MultiValueMap<String, Object> form(Map<String, Object> fields) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		// Each map entry becomes one form field; files are added to the returned form afterwards.
		fields.forEach(form::add);
		return form;
	}

	Organization stored(Object organizationKeyId) {
		return organizationRepository.findById((Integer) organizationKeyId).orElseThrow();
	}

	OrganizationSubscription subscriptionOf(Organization organization) {
		return organizationSubscriptionRepository
				.findById(organization.getOrganizationSubscription().getOrganizationSubscriptionKeyId()).orElseThrow();
	}

	List<String> roleNames(Organization organization) {
		return platformRoleRepository.findByOrganizationAndStatusNot(organization, (short) -1).stream()
				.map(PlatformRole::getRoleName).toList();
	}

	/**
	 * Fails unless exactly one user has this email, so a second user made for the same address
	 * would show up here.
	 */
	PlatformUser onlyUser(String email) {
		List<PlatformUser> users = platformUserRepository.findByEmail(email);
		assertThat(users).hasSize(1);
		return users.get(0);
	}

	/** A manufacturer's administrator whose merchants get type 3. */
	PlatformUser maker() {
		freePlan();
		return manufacturerAdmin();
	}

	@Test
	void staffCreatesAMerchantAccountOnAPlanAndUpdatesIt() throws Exception {
		String staff = staffToken();
		Subscription gold = plan(staff, unique("Gold "), "Year", 12, 1200);
		Map<String, Object> body = merchantBody(gold.getSubscriptionKeyId());
		ResponseEntity<Map> response = call(HttpMethod.POST, "/api/organization/create-merchant-account", body,
				bearer(staff), Map.class);
		// Creation answers 201 with the new organization in the body.
		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		Map<String, Object> created = response.getBody();
		assertThat(created).containsEntry("organizationType", "Merchant").containsEntry("status", 1)
				.containsEntry("activeSubscriptionName", gold.getName()).containsEntry("emailVerified", false);
		assertThat((String) created.get("orgUniqueId")).startsWith("CHAORG");

		Organization merchant = stored(created.get("organizationKeyId"));
		OrganizationSubscription plan = subscriptionOf(merchant);
		assertThat(plan.getSubscription().getSubscriptionKeyId()).isEqualTo(gold.getSubscriptionKeyId());
		// Worked numbers for the Gold plan of 12 months at 1200: the end date is twelve months
		// from today, the merchant's valid-till date matches it, the latest payment is 1200, and
		// eligible staff is 5.
		assertThat(plan.getEligibleStaff()).isEqualTo(5L);
		assertThat(day(plan.getEndDate())).isEqualTo(LocalDate.now().plusMonths(12).toString());
		assertThat(day(merchant.getSubscriptionValidTill())).isEqualTo(day(plan.getEndDate()));
		assertThat(paymentRepository.findFirstByOrganizationSubscriptionOrderByPaymentDateDesc(plan).orElseThrow()
				.getAmount()).isEqualByComparingTo("1200");
		// Four default roles are created for the merchant; the owner's Administrator role is
		// checked on the user, not in this list.
		assertThat(roleNames(merchant)).containsExactlyInAnyOrder("Manager Head", "Staff", "Store Manager", "Store Operator");
		assertThat(storeTypeRepository.findByOrganizationAndTypeIgnoreCase(merchant, "Company Owned")).isPresent();
		// GST-1 comes from the create body and is the merchant's only document right after
		// creation.
		assertThat(documentRepository.findAllByOrganization(merchant)).extracting(UploadedFile::getDocumentNumber)
				.containsExactly("GST-1");
		PlatformUser admin = onlyUser((String) body.get("primaryEmailId"));
		assertThat(admin.isAdmin()).isTrue();
		assertThat(admin.getUserType()).isEqualTo("Merchant");
		assertThat(admin.getOrganization().getOrganizationKeyId()).isEqualTo(merchant.getOrganizationKeyId());
		assertThat(admin.getRoles()).extracting(PlatformRole::getRoleName).containsExactly("Administrator");
		// the owner signs in with the password of the credentials mail
		assertThat(login(admin.getEmail(), mailedPassword(admin.getEmail(), 1)).getHeaders().getFirst("Authorization"))
				.startsWith("Bearer ");

		// staff update it from the form: blocked (status false), valid till the end of 30 June 2030, one more document
		String renamed = unique("Blue Mart Plus ");
		// From the staff form, status false blocks the merchant, which is stored as 20, and
		// infinitePlan true is kept.
		MultiValueMap<String, Object> form = form(Map.of("organizationName", renamed, "displayName", renamed,
				"organizationType", "Merchant", "primaryEmailId", body.get("primaryEmailId"), "city", "Mumbai",
				"status", "false", "subscriptionValidTill", "2030-06-30", "infinitePlan", "true", "gstNumber", "GST-9"));
		form.add("files", file("licence.pdf"));
		assertThat(call(HttpMethod.PUT, "/api/organization/update-merchant-account?id=" + merchant.getOrganizationKeyId(),
				form, bearer(staff), String.class).getBody()).isEqualTo("Organization details have been successfully updated.");
		Organization updated = stored(merchant.getOrganizationKeyId());
		assertThat(List.of(updated.getOrganizationName(), updated.getCity(), updated.getGstNumber()))
				.containsExactly(renamed, "Mumbai", "GST-9");
		assertThat(updated.getStatus()).isEqualTo((short) 20);
		assertThat(updated.getInfinitePlan()).isTrue();
		// The subscription ends at the last second of the given day, 23:59:59, while the
		// organization's own date is compared by day only.
		assertThat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(subscriptionOf(updated).getEndDate()))
				.isEqualTo("2030-06-30 23:59:59");
		assertThat(day(updated.getSubscriptionValidTill())).isEqualTo("2030-06-30");
		UploadedFile licence = documentRepository.findAllByOrganization(updated).stream()
				.filter(d -> "licence.pdf".equals(d.getDocumentName())).findFirst().orElseThrow();
		assertThat(licence.getDocumentUrl()).startsWith("https://dev-api.exampleco.example/images/document/");
		// The saved file is looked for on disk by replacing the URL scheme with a local web root,
		// so the document URL must point at a file that was written.
		assertThat(new File(licence.getDocumentUrl().replace("https://", "/var/www/"))).exists();

		// an organization without a subscription is updated as well
		Organization bare = merchantAdmin().getOrganization();
		// Without a subscription the organization takes a different path through the update, which
		// must still succeed.
		bare.setOrganizationSubscription(null);
		organizationRepository.save(bare);
		// The form is reused; set replaces the old values so the name and email don't clash with
		// the first merchant.
		form.set("organizationName", unique("Bare Mart "));
		form.set("primaryEmailId", bare.getPrimaryEmailId());
		assertThat(call(HttpMethod.PUT, "/api/organization/update-merchant-account?id=" + bare.getOrganizationKeyId(),
				form, bearer(staff), String.class).getBody()).isEqualTo("Organization details have been successfully updated.");
	}

	@Test
	void merchantAccountRefusesTakenOrBadValuesAndUpdatesOnlyByStaff() {
		String staff = staffToken();
		Subscription plan = freePlan();
		Map<String, Object> first = merchantAccount(staff, plan);
		Map<String, Object> again = merchantBody(plan.getSubscriptionKeyId());
		again.put("primaryEmailId", first.get("primaryEmailId"));
		// A taken email or a taken name is refused with a message naming the value, and a contact
		// containing anything but digits is refused too.
		assertThat(call(HttpMethod.POST, "/api/organization/create-merchant-account", again, bearer(staff), Map.class)
				.getBody()).containsEntry("message", "Organization exists with primary Email ID: " + first.get("primaryEmailId"));
		again = merchantBody(plan.getSubscriptionKeyId());
		again.put("organizationName", first.get("organizationName"));
		assertThat(call(HttpMethod.POST, "/api/organization/create-merchant-account", again, bearer(staff), Map.class)
				.getBody()).containsEntry("message", "Organization exists with name: " + first.get("organizationName"));
		again = merchantBody(plan.getSubscriptionKeyId());
		again.put("contact", "98-76");
		assertThat(call(HttpMethod.POST, "/api/organization/create-merchant-account", again, bearer(staff), Map.class)
				.getBody()).containsEntry("message", "Contact must contain only numbers.");
		// The refused request left no organization under its email.
		assertThat(organizationRepository.findByPrimaryEmailId((String) again.get("primaryEmailId"))).isEmpty();

		Map<String, Object> second = merchantAccount(staff, plan);
		String update = "/api/organization/update-merchant-account?id=" + second.get("organizationKeyId");
		MultiValueMap<String, Object> form = form(Map.of("organizationName", first.get("organizationName"),
				"organizationType", "Merchant", "primaryEmailId", second.get("primaryEmailId")));
		// An update may not take a name or email held by another organization; the messages
		// contain two spaces exactly as checked.
		assertThat(call(HttpMethod.PUT, update, form, bearer(staff), Map.class).getBody())
				.containsEntry("message", "Organization name  already exist");
		form.set("organizationName", unique("Other "));
		form.set("primaryEmailId", first.get("primaryEmailId"));
		assertThat(call(HttpMethod.PUT, update, form, bearer(staff), Map.class).getBody())
				.containsEntry("message", "Organization email  already exist");
		// A merchant administrator's token is refused, and the stored name stays the one creation
		// set.
		assertThat((String) call(HttpMethod.PUT, update, form, bearer(merchantAdminToken()), Map.class).getBody()
				.get("message")).startsWith("Access denied");
		assertThat(stored(second.get("organizationKeyId")).getOrganizationName()).isEqualTo(second.get("organizationName"));
	}

	@Test
	void manufacturerCreatesListsAndUpdatesItsMerchants() {
		PlatformUser maker = maker();
		String token = portalToken(maker);
		Map<String, Object> body = merchantBody(null);
		// Even with organizationType removed from the body, the manufacturer endpoint makes a
		// Merchant&Manufacturer organization linked to the maker.
		body.remove("organizationType");
		Map<String, Object> created = call(HttpMethod.POST, "/api/organization/manufacture/create-merchant", body,
				bearer(token), Map.class).getBody();
		assertThat(created).containsEntry("organizationType", "Merchant&Manufacturer").containsEntry("status", 1)
				.containsEntry("activeSubscriptionName", "Free");
		Organization merchant = stored(created.get("organizationKeyId"));
		assertThat(merchant.getManufactureOrg().getOrganizationKeyId())
				.isEqualTo(maker.getOrganization().getOrganizationKeyId());
		// Such a merchant is on an infinite plan and holds one document from the body.
		assertThat(merchant.getInfinitePlan()).isTrue();
		assertThat(documentRepository.findAllByOrganization(merchant)).hasSize(1);
		PlatformUser admin = onlyUser((String) body.get("primaryEmailId"));
		assertThat(admin.getUserType()).isEqualTo("Merchant&Manufacturer");
		assertThat(admin.getRoles()).extracting(PlatformRole::getOrganizationType).containsExactly(MERCHANT_AND_MANUFACTURER);

		String list = "/api/organization/manufacture/created-merchant?search=" + body.get("organizationName");
		// The accepted filter lists the new merchant as Active; rejected lists nothing for this
		// search, and an unknown filter value is refused by name.
		Map<String, Object> page = call(HttpMethod.GET, list + "&filterStatus=accepted", null, bearer(token), Map.class)
				.getBody();
		assertThat((List<Map<String, Object>>) page.get("data")).singleElement()
				.satisfies(m -> assertThat(m).containsEntry("status", "Active").containsEntry("infinitePlan", true));
		assertThat((List<?>) call(HttpMethod.GET, list + "&filterStatus=rejected", null, bearer(token), Map.class)
				.getBody().get("data")).isEmpty();
		assertThat(call(HttpMethod.GET, list + "&filterStatus=gone", null, bearer(token), Map.class).getBody())
				.containsEntry("message", "Invalid filter value: gone");
		// another manufacturer does not see it
		assertThat((List<?>) call(HttpMethod.GET, list, null, bearer(portalToken(maker())), Map.class).getBody()
				.get("data")).isEmpty();

		// the manufacturer's update form: status false does not block
		MultiValueMap<String, Object> form = form(Map.of("organizationName", body.get("organizationName"), "primaryEmailId",
				body.get("primaryEmailId"), "city", "Nashik", "contact", "9123456780", "status", "false"));
		// The attached file adds a second document, so the count goes from 1 to 2.
		form.add("files", file("trade.pdf"));
		assertThat(call(HttpMethod.PUT, "/api/organization/manufacture/update-merchant-account?id="
				+ merchant.getOrganizationKeyId(), form, bearer(token), String.class).getBody())
				.isEqualTo("Organization details have been successfully updated.");
		Organization updated = stored(merchant.getOrganizationKeyId());
		assertThat(List.of(updated.getCity(), updated.getContact())).containsExactly("Nashik", "9123456780");
		// Unlike the staff form, status false on the manufacturer's form leaves status at 1.
		assertThat(updated.getStatus()).isEqualTo((short) 1);
		assertThat(documentRepository.findAllByOrganization(updated)).hasSize(2);

		// only manufacturers create and list merchants
		String merchantToken = merchantAdminToken();
		// A merchant's token is refused both for creating merchants and for listing them.
		assertThat((String) call(HttpMethod.POST, "/api/organization/manufacture/create-merchant", merchantBody(null),
				bearer(merchantToken), Map.class).getBody().get("message")).startsWith("Access denied");
		assertThat((String) call(HttpMethod.GET, list, null, bearer(merchantToken), Map.class).getBody().get("message"))
				.startsWith("Access denied");
	}

	@Test
	void invitedMerchantFillsItsFormAndIsApproved() {
		PlatformUser maker = maker();
		String token = portalToken(maker);
		String email = unique("inv-") + "@shop.example";
		// The invitation stores an organization under the email before any account exists, and the
		// test reads it back by that email.
		call(HttpMethod.POST, "/api/organization/generate-verification?emailId=" + email, null, bearer(token), String.class);
		Organization invited = organizationRepository.findByPrimaryEmailId(email).get(0);

		MultiValueMap<String, Object> logo = form(Map.of("file", file("logo.png")));
		// The upload goes with no token, and the returned URL ends with the file name after an
		// underscore.
		String url = call(HttpMethod.POST, "/api/organization/upload-file/merchant", logo, null, String.class)
				.getBody();
		assertThat(url).startsWith("https://dev-api.example/images/document/").endsWith("_logo.png");
		assertThat(new File(url.replace("https://", "/var/www/"))).exists();

		String name = unique("Fresh Basket ");
		// The document[0] fields bind the uploaded URL as the merchant's single document.
		MultiValueMap<String, Object> form = form(Map.of("organizationName", name, "displayName", name, "firstName",
				"Meera", "contact", "9988776655", "city", "Pune", "gstNumber", "GST-7", "document[0].documentName", "PAN",
				"document[0].url", url));
		// The space in "shop front.png" comes back as an underscore in the stored logo URL.
		form.add("image", file("shop front.png"));
		String update = "/api/organization/update/merchant/" + invited.getOrganizationKeyId();
		// the invited merchant fills its form before it has an account
		assertThat(call(HttpMethod.PUT, update, form, null, String.class).getBody())
				.isEqualTo("Update completed successfully.");
		// After the form is sent without a token, the organization is at status 28 and holds the
		// form's values.
		Organization registered = stored(invited.getOrganizationKeyId());
		assertThat(registered.getStatus()).isEqualTo((short) 28);
		assertThat(List.of(registered.getOrganizationName(), registered.getFirstName(), registered.getGstNumber()))
				.containsExactly(name, "Meera", "GST-7");
		assertThat(registered.getLogoURL()).startsWith("https://dev-api.portal.example/images/document/")
				.endsWith("_shop_front.png");
		// An order number record is created for the registered organization from a fixed prefix
		// and its key id.
		assertThat(orderNumberRepository.findByOrganization(registered).getOrderNo())
				.isEqualTo("CHAFB" + registered.getOrganizationKeyId());
		assertThat(documentRepository.findAllByOrganization(registered)).extracting(UploadedFile::getDocumentUrl)
				.containsExactly(url);
		// once registered, the form is not taken again
		assertThat(call(HttpMethod.PUT, update, form, bearer(token), Map.class).getBody())
				.containsEntry("message", "Organization already registered with this email.");

		// Staff approval moves status 28 to 1 and creates the four default roles and one
		// Administrator user for the invited email.
		assertThat(call(HttpMethod.PATCH, "/api/organization/approve/" + invited.getOrganizationKeyId(), null,
				bearer(staffToken()), String.class).getBody()).isEqualTo("Email sent successfully.");
		Organization approved = stored(invited.getOrganizationKeyId());
		assertThat(approved.getStatus()).isEqualTo((short) 1);
		assertThat(roleNames(approved)).containsExactlyInAnyOrder("Manager Head", "Staff", "Store Manager", "Store Operator");
		PlatformUser admin = onlyUser(email);
		assertThat(admin.getOrganization().getOrganizationKeyId()).isEqualTo(approved.getOrganizationKeyId());
		assertThat(List.of(admin.getUserType(), admin.getFirstName())).containsExactly("Merchant", "Meera");
		assertThat(admin.getRoles()).extracting(PlatformRole::getRoleName).containsExactly("Administrator");
		// A second approval is refused and leaves exactly one user with that email.
		assertThat(call(HttpMethod.PATCH, "/api/organization/approve/" + invited.getOrganizationKeyId(), null,
				bearer(token), Map.class).getBody()).containsEntry("message", "Email is already registered in Organization.");
		assertThat(platformUserRepository.findByEmail(email)).hasSize(1);
	}
}
