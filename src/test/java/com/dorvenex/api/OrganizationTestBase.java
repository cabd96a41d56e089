package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.repo.OrganisationEmailVerificationRepository;

/**
 * Organizations as the portal sees them: registered through {@code /api/organization/profile} and
 * verified with the token the service stores, the platform's "Free" plan, manufacturers and the
 * administrators of both.
 */
abstract class OrganizationTestBase extends SubscriptionTestBase {

	/**
	 * The organization type passed to organization(...) for a manufacturer, as the MERCHANT and
	 * DORVENEX types are for the others.
	 */
	static final short MANUFACTURER = 2;

	@Autowired
	OrganisationEmailVerificationRepository verificationRepository;

	/** The plan named "Free" (one month, no price) that accepted and invited organizations get. */
	Subscription freePlan() {
		// An existing "Free" plan is reused, so every caller gets the same plan and only the first
		// call saves one.
		return subscriptionRepository.findByName("Free").orElseGet(() -> {
			Subscription free = new Subscription();
			free.setName("Free");
			free.setTimePeriod("Month");
			free.setDurationInMonths(1);
			free.setPrice(BigDecimal.ZERO);
			free.setSellingPrice(BigDecimal.ZERO);
			free.setMaxStaff(5L);
			free.setMaxProducts(50L);
			free.setMaxStores(2L);
			free.setMaxOrder(100L);
			free.setMaxCustomer(100L);
			free.setMaxMarketing(10L);
			free.setStatus(Subscription.Status.Active);
			return subscriptionRepository.save(free);
		});
	}

	/** The body of a merchant's registration with a unique name and this email. */
	Map<String, Object> profileBody(String email) {
		// Copied into a HashMap because Map.of is immutable and callers may add or replace keys.
		return new HashMap<>(Map.of("organizationName", unique("Green Leaf "), "organizationType", "Merchant",
				"primaryEmailId", email, "firstName", "Asha", "designation", "Owner", "contact", "9876543210",
				"city", "Pune", "country", "India"));
	}

	/** Registers a merchant through the open profile endpoint; returns the answered organization. */
	Map<String, Object> register(String email) {
		// Sent without headers: registration is open and needs no bearer token.
		return call(HttpMethod.POST, "/api/organization/profile", profileBody(email), null, Map.class).getBody();
	}

	/** The token the service stored for this email. */
	String storedToken(String email) {
		return verificationRepository.findByEmailId(email).getEmailLink();
	}

	/** A merchant registered and verified through the open endpoints (status 24, "interested"). */
	Organization registeredAndVerified() {
		// A unique email, so storedToken finds the verification row of this registration only.
		String email = unique("reg-") + "@shop.example";
		// JSON numbers in a Map body come back as Integer, so the key is read as one.
		Integer id = (Integer) register(email).get("organizationKeyId");
		// This must follow register, because the token it sends is the one stored at registration.
		Map<String, Object> verified = call(HttpMethod.POST, "/api/organization/verifyOrg",
				Map.of("token", storedToken(email), "emailId", email), null, Map.class).getBody();
		assertThat(verified).containsEntry("verified", true);
		return organizationRepository.findById(id).orElseThrow();
	}

	/** Puts the subscription of the user's organization on the "Free" plan (mapping to DTOs reads its name). */
	PlatformUser onFreePlan(PlatformUser admin) {
		// The subscription row is loaded fresh by the key the user's organization points to, then
		// only its plan is changed.
		OrganizationSubscription subscription = organizationSubscriptionRepository
				.findById(admin.getOrganization().getOrganizationSubscription().getOrganizationSubscriptionKeyId()).orElseThrow();
		subscription.setSubscription(freePlan());
		organizationSubscriptionRepository.save(subscription);
		return admin;
	}

	/** The administrator of a new manufacturer organization (type 2) on the "Free" plan. */
	PlatformUser manufacturerAdmin() {
		Organization manufacturer = organization(MANUFACTURER);
		PlatformUser admin = platformUser(manufacturer, unique("maker-") + "@maker.example",
				role(manufacturer, "Administrator"));
		admin.setAdmin(true);
		admin.setUserType("Manufacturer");
		// The admin flag and user type are saved before the plan is set, so later sign-ins see
		// them.
		return onFreePlan(platformUserRepository.save(admin));
	}

	/** Signs in the administrator of a new merchant organization on the "Free" plan; returns the bearer token. */
	String merchantAdminToken() {
		return portalToken(onFreePlan(merchantAdmin()));
	}

	/**
	 * The body of a merchant account on this plan (unique name and email, contact 9876543210, city Pune) with
	 * one GST document.
	 */
	Map<String, Object> merchantBody(Integer subscriptionKeyId) {
		String name = unique("Blue Mart ");
		Map<String, Object> body = new HashMap<>(Map.of("organizationName", name, "displayName", name,
				"organizationType", "Merchant", "firstName", "Ravi", "contact", "9876543210", "designation", "Owner",
				"primaryEmailId", unique("acct-") + "@shop.example", "city", "Pune", "country", "India"));
		// Map.of takes at most ten pairs, and the body already holds ten, so further keys are
		// added with put.
		body.put("subscriptionKeyId", subscriptionKeyId);
		body.put("document", List.of(Map.of("documentName", "GST", "documentType", "Tax", "documentNumber", "GST-1",
				"url", "https://files.example/gst.pdf")));
		return body;
	}

	/** The password of the credentials mail that a new owner gets, the n-th mail (1 the first) to its address. */
	static String mailedPassword(String email, int n) throws Exception {
		// The password is exactly eight word characters between the bold label and the next tag.
		// For example, n = 2 reads the second mail to this address.
		Matcher password = Pattern.compile("<b>Password:</b> (\\w{8})<").matcher(mailTo(email, n));
		assertThat(password.find()).as("a password in the mail to " + email).isTrue();
		return password.group(1);
	}

	/** Creates a merchant account on this plan through the portal; returns the answered organization. */
	Map<String, Object> merchantAccount(String token, Subscription plan) {
		return call(HttpMethod.POST, "/api/organization/create-merchant-account", merchantBody(plan.getSubscriptionKeyId()),
				bearer(token), Map.class).getBody();
	}
}
