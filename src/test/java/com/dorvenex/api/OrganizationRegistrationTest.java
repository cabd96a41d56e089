/*
 * Runs the open organization endpoints end to end over HTTP and checks each answer against what
 * the repositories then hold. A merchant registers through the profile endpoint, reads the token
 * out of its mailed link and verifies with it, then chooses and pays for a plan without signing
 * in. Registrations with a taken email or name, or with no type, are refused. A manufacturer
 * invites a merchant, who verifies through the link and creates its first user. The helpers
 * register, mailTo, storedToken and the repositories come from the base classes, and each test
 * builds its emails and names with unique.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.OrganisationEmailVerification;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Subscription;

class OrganizationRegistrationTest extends OrganizationTestBase {

	/**
	 * Posts the token and email with no headers and returns the body as a raw map, because both
	 * success and refusal come back as maps; callers inspect keys such as verified and isExpired.
	 */
	Map<String, Object> verifyOrg(String token, String email) {
		return call(HttpMethod.POST, "/api/organization/verifyOrg", Map.of("token", token, "emailId", email), null,
				Map.class).getBody();
	}

	/** The token of the verification link in this mail to this address. */
	static String linkToken(String mail, String email) {
		Matcher link = Pattern.compile("/register/emailVerified\\?token=([0-9a-f-]{36})&email=" + Pattern.quote(email))
				.matcher(mail);
		// When no link is present this fails with the mail text as its message, instead of letting
		// group(1) throw IllegalStateException.
		assertThat(link.find()).as("a verification link in " + mail).isTrue();
		return link.group(1);
	}

	@Test
	void registeredMerchantIsVerifiedWithTheLinkOfItsLastMail() throws Exception {
		String email = unique("reg-") + "@shop.example";
		Map<String, Object> created = register(email);
		// A raw map decoded from JSON holds this small number as an Integer, and the later
		// containsEntry checks against id depend on that type.
		Integer id = (Integer) created.get("organizationKeyId");
		assertThat(created).containsEntry("organizationType", "Merchant").containsEntry("status", 24)
				.containsEntry("emailVerified", false).containsEntry("displayName", created.get("organizationName"));
		assertThat((String) created.get("orgUniqueId")).startsWith("CHAORG");
		// the verification mail carries the link with the stored token
		String first = linkToken(mailTo(email, 1), email);
		// The stored verification record is found by email and must point at the new organization
		// and hold exactly the token that was mailed.
		OrganisationEmailVerification sent = verificationRepository.findByEmailId(email);
		assertThat(sent.getOrganization().getOrganizationKeyId()).isEqualTo(id);
		assertThat(sent.getEmailLink()).isEqualTo(first);

		// A resend produces a second mail to the address (n = 2), and its link must carry a
		// different token.
		assertThat(call(HttpMethod.POST, "/api/organization/resendEmail", Map.of("emailId", email), null, String.class)
				.getBody()).isEqualTo("Verification email sent to: " + email);
		String second = linkToken(mailTo(email, 2), email);
		assertThat(second).isNotEqualTo(first);

		// After the resend the first token is answered as expired rather than verified, so the
		// stored token has been replaced.
		assertThat(verifyOrg(first, email)).containsEntry("verified", false).containsEntry("isExpired", true);
		// The current token verifies and echoes the organization id; isPaymentDone is false
		// because no plan has been paid for yet.
		assertThat(verifyOrg(second, email)).containsEntry("verified", true).containsEntry("organizationKeyId", id)
				.containsEntry("isPaymentDone", false);
		Organization verified = organizationRepository.findById(id).orElseThrow();
		assertThat(verified.getEmailVerified()).isTrue();
		// Verification leaves the status at 24 and only sets emailVerified and the record's
		// emailVerifiedOn.
		assertThat(verified.getStatus()).isEqualTo((short) 24);
		assertThat(verificationRepository.findByEmailId(email).getEmailVerifiedOn()).isNotNull();
		// Once it has succeeded, the same token no longer verifies.
		assertThat(verifyOrg(second, email)).containsEntry("verified", false);
		// After verification the resend answers with a JSON message instead of plain text, so the
		// body is read as a Map here.
		assertThat(call(HttpMethod.POST, "/api/organization/resendEmail", Map.of("emailId", email), null, Map.class)
				.getBody()).containsEntry("message", "Account already verified for Email ID: " + email);
	}

	@Test
	void aVerifiedMerchantChoosesAPlanAndPaysBeforeItHasAnAccount() throws Exception {
		String email = unique("reg-") + "@shop.example";
		Map<String, Object> created = register(email);
		Integer id = (Integer) created.get("organizationKeyId");
		String token = linkToken(mailTo(email, 1), email);
		// The verification answer carries no token key, so the steps below use the token from the
		// mail.
		assertThat(verifyOrg(token, email)).containsEntry("verified", true).doesNotContainKey("token");
		// A unique time period means the listing by period further down can return only this plan.
		String timePeriod = unique("tp"), admin = shippedAdminToken();
		Subscription plan = plan(admin, unique("plan"), timePeriod, 1, 100);

		// no sign-in: the plans of a period by the mail's token, the chosen plan, the first payment
		assertThat(call(HttpMethod.GET, "/api/subscriptions/time-period", null, null, List.class).getBody())
				.contains(Map.of("label", timePeriod, "value", timePeriod));
		// The listing is authorized by the mailed token and email in the query rather than a
		// bearer header; containsExactly holds only because the period is new.
		assertThat(call(HttpMethod.GET, "/api/subscriptions?timePeriod=" + timePeriod + "&token=" + token + "&emailId="
				+ email, null, null, List.class).getBody()).extracting(p -> ((Map<?, ?>) p).get("name")).containsExactly(plan.getName());
		// Choosing a plan answers with an organizationSubscriptionKeyId, which the payment body
		// then sends as its subscriptionKeyId.
		Object chosen = call(HttpMethod.POST, "/api/subscriptions?subscriptionKeyId=" + plan.getSubscriptionKeyId()
				+ "&organizationKeyId=" + id, null, null, Map.class).getBody().get("organizationSubscriptionKeyId");
		Map<String, Object> payment = Map.of("paymentDate", System.currentTimeMillis(), "paymentMode", "UPI",
				"subscriptionKeyId", chosen, "periods", 1, "amount", 100);
		// The expected message is the constant kept in SubscriptionPaymentTest.
		assertThat(call(HttpMethod.POST, "/api/subscription-payments/" + id, payment, null, Map.class).getBody())
				.containsEntry("message", SubscriptionPaymentTest.PAID);
		// The payment list still answers 403 without a token, so only the steps above are open to
		// an unsigned caller.
		assertThat(call(HttpMethod.GET, "/api/subscription-payments", null, null, String.class).getStatusCode().value())
				.isEqualTo(403);
		// The credentials mail is the second mail to this address, after the verification mail,
		// and its password signs in with a Bearer header.
		assertThat(login(email, mailedPassword(email, 2)).getHeaders().getFirst("Authorization")).startsWith("Bearer ");

		// the platform's administrator was told of the registration
		Long administrator = platformUserRepository.findByEmail(ADMIN_EMAIL).get(0).getPUserKeyId();
		// The administrator's notifications are read with the shipped administrator's token and
		// must include one naming the new organization.
		assertThat(call(HttpMethod.GET, "/api/notification/" + administrator + "/false", null, bearer(admin), List.class)
				.getBody()).extracting(n -> ((Map<?, ?>) n).get("content")).contains("A new organization, "
						+ created.get("organizationName") + ", has signed up and expressed interest");
	}

	@Test
	void registrationRefusesATakenEmailOrNameAndAMissingType() {
		String email = unique("reg-") + "@shop.example";
		// A single registration takes both the email and the generated name, so each later attempt
		// can trip one rule at a time.
		String name = (String) register(email).get("organizationName");
		// profileBody returns a mutable HashMap, so the same body is altered between attempts;
		// this first attempt reuses the taken email.
		Map<String, Object> again = profileBody(email);
		assertThat(call(HttpMethod.POST, "/api/organization/profile", again, null, Map.class).getBody())
				.containsEntry("message", "Organization already exists with this email");
		// With a fresh email but the taken name, the name rule is tested apart from the email
		// rule.
		again.put("primaryEmailId", unique("reg-") + "@shop.example");
		again.put("organizationName", name);
		assertThat(call(HttpMethod.POST, "/api/organization/profile", again, null, Map.class).getBody())
				.containsEntry("message", "Organization exists with name: " + name);
		again.put("organizationName", unique("Other "));
		// With a fresh email and a fresh name, removing the type is the only thing left to refuse.
		again.remove("organizationType");
		assertThat(call(HttpMethod.POST, "/api/organization/profile", again, null, Map.class).getBody())
				.containsEntry("message", "Organization type is required and cannot be empty. Please select that.");
		// None of the refused attempts stored an organization under the last email.
		assertThat(organizationRepository.findByPrimaryEmailId((String) again.get("primaryEmailId"))).isEmpty();
	}

	@Test
	void manufacturerInvitesAMerchantWhoVerifiesThroughTheLink() {
		// The Free plan is looked up or created first, so the invitation has a plan to attach and
		// its id can be compared below.
		Integer free = freePlan().getSubscriptionKeyId();
		PlatformUser maker = manufacturerAdmin();
		String email = unique("inv-") + "@shop.example";
		String generate = "/api/organization/generate-verification?emailId=" + email;
		// Generating a verification with the manufacturer's portal token creates the invited
		// organization and mails it a link.
		assertThat(call(HttpMethod.POST, generate, null, bearer(portalToken(maker)), String.class).getBody())
				.isEqualTo("Email sent successfully with a valid link.");
		// The invited organization starts at status 30, links to the inviting manufacturer and is
		// subscribed to the Free plan.
		Organization invited = organizationRepository.findByPrimaryEmailId(email).get(0);
		assertThat(invited.getStatus()).isEqualTo((short) 30);
		assertThat(invited.getManufactureOrg().getOrganizationKeyId()).isEqualTo(maker.getOrganization().getOrganizationKeyId());
		assertThat(organizationSubscriptionRepository.findById(invited.getOrganizationSubscription()
				.getOrganizationSubscriptionKeyId()).orElseThrow().getSubscription().getSubscriptionKeyId()).isEqualTo(free);
		String first = storedToken(email);

		// while still unregistered (status 30) the invitation is sent again with a new token, signed in or not
		assertThat(call(HttpMethod.POST, generate, null, null, String.class).getBody())
				.isEqualTo("Email sent successfully with a valid link.");
		// The repeat replaces the stored token, so the token read before it is stale.
		String token = storedToken(email);
		assertThat(token).isNotEqualTo(first);

		// Completion is a GET that carries the token and email as query parameters and no bearer
		// header; it answers with the manufacturer's name.
		Map<String, Object> done = call(HttpMethod.GET, "/api/organization/complete-org-verification?token=" + token
				+ "&emailId=" + email, null, null, Map.class).getBody();
		assertThat(done).containsEntry("verified", true).containsEntry("email", email)
				.containsEntry("organizationKeyId", invited.getOrganizationKeyId())
				.containsEntry("manufactureName", maker.getOrganization().getOrganizationName());
		assertThat(organizationRepository.findById(invited.getOrganizationKeyId()).orElseThrow().getEmailVerified()).isTrue();

		// with no sign-in yet, it makes its first user, who counts as staff and, once the platform accepts the
		// organization, signs in as the merchants' Administrator
		Map<String, Object> user = Map.of("email", email, "username", unique("owner-"), "password", "Pass#1234",
				"confirmPassword", "Pass#1234", "firstName", "Owner", "mobileNumber", "9876543210");
		// With no sign-in, new-User attaches the user to the invited organization by email and
		// marks it verified.
		assertThat(call(HttpMethod.POST, "/api/platform-user/new-User", user, null, Map.class).getBody())
				.containsEntry("organizationKeyId", invited.getOrganizationKeyId()).containsEntry("emailVerified", true);
		// Accepting with the shipped administrator's token moves the organization to status 1.
		assertThat(call(HttpMethod.PATCH, "/api/organization/" + invited.getOrganizationKeyId() + "/status?action=Accept", null,
				bearer(shippedAdminToken()), Map.class).getBody())
				.containsEntry("organizationKeyId", invited.getOrganizationKeyId()).containsEntry("status", 1);
		// The login answer holds a single role: Administrator with organizationType 1.
		assertThat((List<Map<String, Object>>) FirstStartTest.signedIn(login(email, "Pass#1234")).get("roles")).singleElement()
				.satisfies(r -> assertThat(r).containsEntry("roleName", "Administrator").containsEntry("organizationType", 1));
		OrganizationSubscription counted = organizationSubscriptionRepository.findById(invited.getOrganizationSubscription()
				.getOrganizationSubscriptionKeyId()).orElseThrow();
		// The first user counts toward added staff (1) and not toward marketing (0).
		assertThat(List.of(counted.getAddedStaff(), counted.getAddedMarketing())).containsExactly(1L, 0L);
		// Sending the same user body a second time is refused on its email.
		assertThat(call(HttpMethod.POST, "/api/platform-user/new-User", user, null, Map.class).getBody())
				.containsEntry("message", "Email is already registered.");

		// a registered organization's email is not invited again
		String registered = unique("reg-") + "@shop.example";
		// Once an organization has registered with an email, generate-verification refuses that
		// email and answers with a map message.
		register(registered);
		assertThat(call(HttpMethod.POST, "/api/organization/generate-verification?emailId=" + registered, null,
				bearer(portalToken(maker)), Map.class).getBody())
				.containsEntry("message", "Organization already registered with this email.");
	}
}
