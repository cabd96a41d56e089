/*
 * Exercises subscription payments end to end. Staff sign in, create a plan, register a merchant
 * with no plan, give the plan, then pay. The helpers must run in that order: give returns the
 * organization subscription key, and pay sends that key. After each request the tests read the
 * database to check the subscription end date, the organization's status and link, the created
 * administrator, the stored payment and the analytics totals.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.repo.SubscriptionPaymentRepository;

class SubscriptionPaymentTest extends SubscriptionTestBase {

	/**
	 * The exact success message; every successful payment in these tests is checked against it.
	 */
	static final String PAID = "Your payment was successful, and we've sent admin credentials to your email. Please check your mail inbox.";

	@Autowired
	SubscriptionPaymentRepository subscriptionPaymentRepository;

	/** A merchant that registered with this email and has no plan yet (a merchant Administrator role exists). */
	Organization newMerchant(String email) {
		Organization organization = organization(MERCHANT);
		organization.setPrimaryEmailId(email);
		// Status 0 with no subscription marks a merchant that has not paid. The first test expects
		// this to change to 1 after payment.
		organization.setStatus((short) 0);
		organization.setOrganizationSubscription(null);
		role(organization, "Administrator");
		return organizationRepository.save(organization);
	}

	/** Gives the plan to the organization through the portal; returns the organization's subscription key. */
	long give(String token, Subscription plan, Organization organization) {
		Map<String, Object> given = call(HttpMethod.POST, "/api/subscriptions?subscriptionKeyId=" + plan.getSubscriptionKeyId()
				+ "&organizationKeyId=" + organization.getOrganizationKeyId(), null, bearer(token), Map.class).getBody();
		// The response must echo the plan's name. The key is read as a Number because JSON
		// decoding may give an Integer or a Long.
		assertThat(given).containsEntry("name", plan.getName());
		return ((Number) given.get("organizationSubscriptionKeyId")).longValue();
	}

	Map<String, Object> pay(String token, Organization organization, long subscription, String mode, int amount) {
		// Pays for 3 periods, dated now in epoch milliseconds.
		Map<String, Object> body = Map.of("paymentDate", System.currentTimeMillis(), "paymentMode", mode,
				"subscriptionKeyId", subscription, "periods", 3, "amount", amount);
		return call(HttpMethod.POST, "/api/subscription-payments/" + organization.getOrganizationKeyId(), body,
				bearer(token), Map.class).getBody();
	}

	OrganizationSubscription subscription(long id) {
		return organizationSubscriptionRepository.findById(id).orElseThrow();
	}

	/**
	 * Converts the stored end date to a date in the system zone, so it can be compared with
	 * LocalDate.now() regardless of time of day.
	 */
	LocalDate endDay(long subscription) {
		return subscription(subscription).getEndDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	@Test
	void aPaymentStartsTheOrganizationsPlanAndMakesItsAdministrator() {
		String token = staffToken();
		Subscription plan = plan(token, unique("plan"), "monthly", 1, 100);
		String email = unique("shop-") + "@shop.example";
		Organization organization = newMerchant(email);
		long given = give(token, plan, organization);
		// The 5 comes from maxStaff in planBody. Giving a 1-month plan sets the end to one month
		// from today.
		assertThat(subscription(given).getEligibleStaff()).isEqualTo(5);
		assertThat(endDay(given)).isEqualTo(LocalDate.now().plusMonths(1));

		assertThat(pay(token, organization, given, "UPI", 100)).containsEntry("message", PAID);
		OrganizationSubscription paid = subscription(given);
		// Paying 3 periods of the 1-month plan moves the end to today plus 3 months, not 1 + 3.
		// The end is therefore counted from today and not added to the earlier end.
		assertThat(endDay(given)).isEqualTo(LocalDate.now().plusMonths(3));
		Organization active = organizationRepository.findById(organization.getOrganizationKeyId()).orElseThrow();
		// Payment turns the status 0 set by newMerchant into 1. The organization's valid-till date
		// and subscription link then match the paid subscription.
		assertThat(active.getStatus()).isEqualTo((short) 1);
		assertThat(active.getSubscriptionValidTill()).isEqualTo(paid.getEndDate());
		assertThat(active.getOrganizationSubscription().getOrganizationSubscriptionKeyId()).isEqualTo(given);
		// The details filtered by the plan's name list just this organization, shown as Active.
		assertThat((List<Map<String, Object>>) call(HttpMethod.GET, "/api/subscription/details?SubscriptionName="
				+ plan.getName(), null, bearer(token), Map.class).getBody().get("data")).singleElement().satisfies(s -> assertThat(s)
						.containsEntry("organizationName", organization.getOrganizationName()).containsEntry("status", "Active"));
		// Exactly one platform user now has the merchant's email; it belongs to this organization
		// and has only the Administrator role.
		assertThat(platformUserRepository.findByEmail(email)).singleElement().satisfies(admin -> {
			assertThat(admin.getOrganization().getOrganizationKeyId()).isEqualTo(organization.getOrganizationKeyId());
			assertThat(admin.getRoles()).extracting(r -> r.getRoleName()).containsExactly("Administrator");
		});

		// The payment key stored on the subscription fetches the payment; the amount comes back as
		// the double 100.0.
		Map<String, Object> payment = call(HttpMethod.GET, "/api/subscription-payments/" + paid.getPaymentKeyId(), null,
				bearer(token), Map.class).getBody();
		assertThat(payment).containsEntry("paymentMode", "UPI").containsEntry("amount", 100.0);
		assertThat(call(HttpMethod.GET, "/api/subscription-payments", null, bearer(token), List.class).getBody())
				.extracting(p -> ((Map<?, ?>) p).get("paymentKeyId")).contains(paid.getPaymentKeyId());
	}

	@Test
	void analyticsSumThePaymentsOfEachPlanWithItsYearlyPlan() {
		String token = staffToken();
		String name = unique("plan");
		Subscription monthly = plan(token, name, "monthly", 1, 100);
		Subscription yearly = plan(token, name + "-Yearly", "yearly", 12, 1000);
		for (Subscription plan : List.of(monthly, yearly)) {
			Organization organization = newMerchant(unique("shop-") + "@shop.example");
			// Each organization pays the full price of its plan.
			assertThat(pay(token, organization, give(token, plan, organization), "Card", plan.getPrice().intValue()))
					.containsEntry("message", PAID);
		}

		Map<String, Object> analytics = call(HttpMethod.GET, "/api/subscription-payments/analytic", null, bearer(token),
				Map.class).getBody();
		assertThat((List<Map<String, Object>>) analytics.get("data")).filteredOn("name", name).singleElement()
				.satisfies(d -> assertThat(d).containsEntry("count", 2).containsEntry("amount", 1100.0));
		assertThat(((Number) analytics.get("totalAmount")).doubleValue()).isGreaterThanOrEqualTo(1100.0);
		// The first monthly entry has key 1 and the current month as its first three letters in
		// upper case, e.g. "MAR" for MARCH.
		assertThat((List<Map<String, Object>>) analytics.get("monthAnalytic")).first().satisfies(m -> assertThat(m)
				.containsEntry("key", 1).containsEntry("month", LocalDate.now().getMonth().toString().substring(0, 3)));
	}

	@Test
	void aPaymentIsRefusedWithoutAModeOrForAnOrganizationInAPlan() {
		String token = staffToken();
		Subscription plan = plan(token, unique("plan"), "monthly", 1, 100);
		Organization organization = newMerchant(unique("shop-") + "@shop.example");
		long given = give(token, plan, organization);
		// An empty mode is refused with a message, and a later valid payment still succeeds.
		assertThat(pay(token, organization, given, "", 100)).containsEntry("message",
				"Payment mode cannot be empty, please select the payment mode");
		assertThat(pay(token, organization, given, "UPI", 100)).containsEntry("message", PAID);
		// Counts rows before the repeated payment, so the check below can show that the refused
		// payment stored nothing.
		long payments = subscriptionPaymentRepository.count();
		// The organization already holds the paid plan, so a second payment returns "Payment
		// Failed".
		assertThat(pay(token, organization, given, "UPI", 100)).containsEntry("message", "Payment Failed");
		assertThat(subscriptionPaymentRepository.count()).isEqualTo(payments);
	}

	@Test
	void theAdministratorOfAKnownEmailKeepsItsPassword() {
		String token = staffToken();
		// An existing merchant administrator whose email the new merchant reuses.
		PlatformUser elsewhere = merchantAdmin();
		Organization organization = newMerchant(elsewhere.getEmail());
		long given = give(token, plan(token, unique("plan"), "monthly", 1, 100), organization);
		assertThat(pay(token, organization, given, "UPI", 100)).containsEntry("message", PAID);

		// Paying does not set that user's default-profile flag.
		assertThat(platformUserRepository.findById(elsewhere.getPUserKeyId()).orElseThrow().isSetDefaultProfile()).isFalse();
		// Signing in still works with the same PASSWORD. The first entry of the login list points
		// to the newly paid organization.
		Map<String, Object> signedIn = (Map<String, Object>) ((List<?>) login(elsewhere.getEmail(), PASSWORD).getBody()).get(0);
		assertThat(signedIn.get("organizationKeyId")).isEqualTo(organization.getOrganizationKeyId());
	}
}
