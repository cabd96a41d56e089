/*
 * Exercises how platform staff take in organizations that registered interest and then manage
 * their plans. It covers the interested list and its status filters, Accept and Reject,
 * re-interest, extending a free trial, the upgrade quote, and the upgrade itself, taken at once or
 * queued behind the current plan. Results are checked by reloading organizations and subscriptions
 * from their repositories through stored and subscriptionOf, so the assertions see what was
 * persisted. Dates are compared as yyyy-MM-dd strings built by day and by LocalDate.now, both in
 * the JVM's default zone.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.repo.SubscriptionPaymentRepository;

class OrganizationInterestTest extends OrganizationTestBase {

	/**
	 * Milliseconds in a day; dividing a span by it truncates, so 364 days and 23 hours counts as
	 * 364.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	@Autowired
	SubscriptionPaymentRepository paymentRepository;

	/**
	 * A new formatter is made per call because SimpleDateFormat holds mutable state. The default
	 * zone matches LocalDate.now, so the strings compare as calendar days.
	 */
	static String day(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * Ids read from JSON maps arrive as Integer, hence the cast; the reload returns the persisted
	 * row, not the object the test holds.
	 */
	Organization stored(Object organizationKeyId) {
		return organizationRepository.findById((Integer) organizationKeyId).orElseThrow();
	}

	/**
	 * Follows the organization's subscription link, then reloads that subscription by key id to
	 * see its stored fields.
	 */
	OrganizationSubscription subscriptionOf(Organization organization) {
		return organizationSubscriptionRepository
				.findById(organization.getOrganizationSubscription().getOrganizationSubscriptionKeyId()).orElseThrow();
	}

	/** The one organization the interested list answers for this search and status filter. */
	List<Map<String, Object>> interested(String token, String search, String filterStatus) {
		// The list sits under the data key of the response map; search and filterStatus are
		// appended to the URL as given.
		return (List<Map<String, Object>>) call(HttpMethod.GET, "/api/organization/interested?search=" + search
				+ "&filterStatus=" + filterStatus, null, bearer(token), Map.class).getBody().get("data");
	}

	/**
	 * Returns the reply text of the status change; Accept and Reject are the action values used
	 * here.
	 */
	String interest(String token, Organization organization, String action) {
		return call(HttpMethod.PUT, "/api/organization/" + organization.getOrganizationKeyId() + "/interest/status?action="
				+ action, null, bearer(token), String.class).getBody();
	}

	@Test
	void staffAcceptAnInterestedMerchantWhoGetsTheFreePlanAndAnAdministrator() {
		// Read first so that the accepted organization's plan can be compared with it by key id.
		Subscription free = freePlan();
		Organization merchant = registeredAndVerified();
		String name = merchant.getOrganizationName();
		String staff = staffToken();
		// Right after registration and verification, the organization appears under interested
		// with a verified email, and it does not appear under accepted.
		assertThat(interested(staff, name, "interested")).singleElement()
				.satisfies(o -> assertThat(o).containsEntry("status", "Interested").containsEntry("emailVerified", true));
		assertThat(interested(staff, name, "accepted")).isEmpty();

		assertThat(interest(staff, merchant, "Accept")).isEqualTo("The organization " + name
				+ " has been accepted and a new user account has been created. An email with login credentials has been sent.");
		Organization accepted = stored(merchant.getOrganizationKeyId());
		assertThat(accepted.getStatus()).isEqualTo((short) 1);
		OrganizationSubscription plan = subscriptionOf(accepted);
		assertThat(plan.getSubscription().getSubscriptionKeyId()).isEqualTo(free.getSubscriptionKeyId());
		// The free plan runs one month from today, and the organization's valid-till date mirrors
		// the plan's end date.
		assertThat(day(plan.getEndDate())).isEqualTo(LocalDate.now().plusMonths(1).toString());
		assertThat(day(accepted.getSubscriptionValidTill())).isEqualTo(day(plan.getEndDate()));
		// Accepting also records a payment against the new plan.
		assertThat(paymentRepository.findFirstByOrganizationSubscriptionOrderByPaymentDateDesc(plan)).isPresent();
		// Acceptance creates four roles whose status is not -1, plus exactly one user: a verified
		// administrator holding only the Administrator role.
		assertThat(platformRoleRepository.findByOrganizationAndStatusNot(accepted, (short) -1)).hasSize(4);
		List<PlatformUser> users = platformUserRepository.findByEmail(accepted.getPrimaryEmailId());
		assertThat(users).singleElement().satisfies(admin -> {
			assertThat(admin.isAdmin()).isTrue();
			assertThat(admin.isEmailVerified()).isTrue();
			assertThat(List.of(admin.getUserType(), admin.getFirstName())).containsExactly("Merchant", "Asha");
			assertThat(admin.getRoles()).extracting(PlatformRole::getRoleName).containsExactly("Administrator");
		});
		// After acceptance, the organization moves to the accepted filter as Active on the Free
		// plan.
		assertThat(interested(staff, name, "accepted")).singleElement()
				.satisfies(o -> assertThat(o).containsEntry("status", "Active").containsEntry("activeSubscriptionName", "Free"));

		// re-interest sends the administrator a new password
		String password = users.get(0).getPassword();
		assertThat(call(HttpMethod.PUT, "/api/organization/" + accepted.getOrganizationKeyId() + "/re-interested", null,
				bearer(staff), String.class).getBody()).isEqualTo(
						"A new password has been generated and sent to the user associated with the organization: " + name + ".");
		assertThat(platformUserRepository.findByEmail(accepted.getPrimaryEmailId()).get(0).getPassword()).isNotEqualTo(password);

		// accepted again: no second plan, roles or user
		interest(staff, merchant, "Accept");
		assertThat(subscriptionOf(stored(merchant.getOrganizationKeyId())).getOrganizationSubscriptionKeyId())
				.isEqualTo(plan.getOrganizationSubscriptionKeyId());
		assertThat(platformRoleRepository.findByOrganizationAndStatusNot(accepted, (short) -1)).hasSize(4);
		assertThat(platformUserRepository.findByEmail(accepted.getPrimaryEmailId())).hasSize(1);

		// Reject is still allowed after acceptance, and the organization then shows under
		// rejected.
		assertThat(interest(staff, merchant, "Reject")).isEqualTo("The organization " + name + " has been rejected.");
		assertThat(interested(staff, name, "rejected")).singleElement().satisfies(o -> assertThat(o).containsEntry("status", "Rejected"));
		// An empty filterStatus does not narrow by status, so the search alone finds the one
		// organization.
		assertThat(interested(staff, name, "")).hasSize(1);
	}

	@Test
	void interestIsForStaffAndRefusesAnUnknownActionOrAnOrganizationWithoutItsUser() {
		Organization merchant = registeredAndVerified();
		String merchantToken = merchantAdminToken();
		String search = "/api/organization/interested?search=" + merchant.getOrganizationName();
		// A merchant administrator's token gets an access-denied message for both the list and the
		// status action.
		assertThat((String) call(HttpMethod.GET, search, null, bearer(merchantToken), Map.class).getBody().get("message"))
				.startsWith("Access denied");
		assertThat((String) call(HttpMethod.PUT, "/api/organization/" + merchant.getOrganizationKeyId()
				+ "/interest/status?action=Accept", null, bearer(merchantToken), Map.class).getBody().get("message"))
				.startsWith("Access denied");

		String staff = staffToken();
		// An action outside the known ones is refused by name.
		assertThat(call(HttpMethod.PUT, "/api/organization/" + merchant.getOrganizationKeyId()
				+ "/interest/status?action=Hold", null, bearer(staff), Map.class).getBody())
				.containsEntry("message", "Invalid action: Hold");
		// Before acceptance, the organization has no user, so re-interest reports the missing user
		// by the primary email.
		assertThat(call(HttpMethod.PUT, "/api/organization/" + merchant.getOrganizationKeyId() + "/re-interested", null,
				bearer(staff), Map.class).getBody())
				.containsEntry("message", "User not found for the organization with email: " + merchant.getPrimaryEmailId());
		// The registered organization still has status 24, so none of the refused calls changed
		// it.
		assertThat(stored(merchant.getOrganizationKeyId()).getStatus()).isEqualTo((short) 24);
	}

	@Test
	void staffExtendAFreeTrial() {
		Organization merchant = registeredAndVerified();
		// The end date is written with slashes, and activationPlan=true is what the infinite-plan
		// assertion below checks.
		String url = "/api/organization/update-free-subscription/" + merchant.getOrganizationKeyId()
				+ "?endDate=2030/06/30&activationPlan=true";
		// The reply embeds the end date in the toString form of java.util.Date, at midnight.
		assertThat(call(HttpMethod.PATCH, url, null, bearer(staffToken()), String.class).getBody())
				.startsWith("Update Subscription plane till Sun Jun 30 00:00:00");
		Organization extended = stored(merchant.getOrganizationKeyId());
		assertThat(day(extended.getSubscriptionValidTill())).isEqualTo("2030-06-30");
		assertThat(extended.getInfinitePlan()).isTrue();
		// A merchant administrator is refused on the same URL.
		assertThat((String) call(HttpMethod.PATCH, url, null, bearer(merchantAdminToken()), Map.class).getBody()
				.get("message")).startsWith("Access denied");
	}

	@Test
	void upgradeDetailsRefundTheUnusedDaysOfThePaidPlan() {
		String staff = staffToken();
		Subscription gold = plan(staff, unique("Gold "), "Year", 12, 1200);
		Subscription premium = plan(staff, unique("Premium "), "Year", 12, 2400);
		Organization merchant = stored(merchantAccount(staff, gold).get("organizationKeyId"));
		Map<String, Object> details = call(HttpMethod.GET, "/api/organization/" + merchant.getOrganizationKeyId()
				+ "/upgrade-subscription?newSubscriptionId=" + premium.getSubscriptionKeyId(), null, bearer(staff), Map.class)
				.getBody();
		OrganizationSubscription plan = subscriptionOf(merchant);
		// Worked example with a plan spanning 365 days: daily is 1200.00 / 365 = 3.2876…, rounded
		// HALF_UP at the dividend's scale of 2 to give 3.29. Just after purchase, remaining
		// truncates to 364, so the refund is 3.29 × 364 = 1197.56.
		long days = (plan.getEndDate().getTime() - plan.getStartDate().getTime()) / DAY;
		long remaining = (plan.getEndDate().getTime() - System.currentTimeMillis()) / DAY;
		BigDecimal daily = new BigDecimal("1200.00").divide(BigDecimal.valueOf(days), RoundingMode.HALF_UP);
		// Amounts come back as doubles and remainingDays as an int, so the expected BigDecimals
		// are converted the same way.
		assertThat(details).containsEntry("currentSubscription", gold.getName())
				.containsEntry("newSubscription", premium.getName()).containsEntry("totalPaidAmount", 1200.0)
				.containsEntry("dailyCost", daily.doubleValue()).containsEntry("remainingDays", (int) remaining)
				.containsEntry("refundableAmount", daily.multiply(BigDecimal.valueOf(remaining)).doubleValue());
		// Subscription id 0 matches no plan.
		assertThat(call(HttpMethod.GET, "/api/organization/" + merchant.getOrganizationKeyId()
				+ "/upgrade-subscription?newSubscriptionId=0", null, bearer(staff), Map.class).getBody())
				.containsEntry("message", "New subscription not found");
	}

	@Test
	void upgradeTakesTheNewPlanNowOrAfterTheCurrentOneEnds() {
		String staff = staffToken();
		Subscription gold = plan(staff, unique("Gold "), "Year", 12, 1200);
		// Premium runs six months, so the new plan's end date can be told apart from the
		// twelve-month gold plan.
		Subscription premium = plan(staff, unique("Premium "), "Month", 6, 2400);
		// A mutable copy is needed because the second half of the test flips immediate and
		// afterExpiry with putAll.
		Map<String, Object> body = new HashMap<>(Map.of("subscriptionId", premium.getSubscriptionKeyId(), "price", 2000,
				"expStaff", 9, "expProducts", 90, "expStores", 3, "expCustomer", 300, "expMarketing", 30, "expOrder", 900,
				"immediate", true, "afterExpiry", false));

		Organization now = stored(merchantAccount(staff, gold).get("organizationKeyId"));
		OrganizationSubscription old = subscriptionOf(now);
		String upgrade = "/api/organization/" + now.getOrganizationKeyId() + "/upgrade_subscription";
		Map<String, Object> done = call(HttpMethod.PUT, upgrade, body, bearer(staff), Map.class).getBody();
		// The reply's price is the plan's 2400, while the stored selling price checked below is
		// the 2000 sent in the body.
		assertThat(done).containsEntry("subscriptionId", premium.getSubscriptionKeyId())
				.containsEntry("organizationId", now.getOrganizationKeyId()).containsEntry("price", 2400.0)
				.containsEntry("maxStaff", 9).containsEntry("maxStores", 3).containsEntry("immediate", true);
		Organization upgraded = stored(now.getOrganizationKeyId());
		OrganizationSubscription current = subscriptionOf(upgraded);
		// An immediate upgrade makes a new organization subscription that ends six months from
		// today, and it leaves the old row with status 3.
		assertThat(current.getOrganizationSubscriptionKeyId()).isNotEqualTo(old.getOrganizationSubscriptionKeyId());
		assertThat(current.getSubscription().getSubscriptionKeyId()).isEqualTo(premium.getSubscriptionKeyId());
		// The eligible limits are stored as Long values taken from expStaff and expOrder.
		assertThat(List.of(current.getEligibleStaff(), current.getEligibleOrder())).containsExactly(9L, 900L);
		assertThat(current.getSellingPrice()).isEqualByComparingTo("2000");
		assertThat(current.getStatus()).isEqualTo((short) 1);
		assertThat(day(current.getEndDate())).isEqualTo(LocalDate.now().plusMonths(6).toString());
		assertThat(day(upgraded.getSubscriptionValidTill())).isEqualTo(day(current.getEndDate()));
		assertThat(organizationSubscriptionRepository.findById(old.getOrganizationSubscriptionKeyId()).orElseThrow()
				.getStatus()).isEqualTo((short) 3);

		// after expiry: the plan waits as the next one, from the current end plus six months
		Organization later = stored(merchantAccount(staff, gold).get("organizationKeyId"));
		OrganizationSubscription running = subscriptionOf(later);
		// The same body with the two flags swapped, sent for a second, fresh merchant.
		body.putAll(Map.of("immediate", false, "afterExpiry", true));
		upgrade = "/api/organization/" + later.getOrganizationKeyId() + "/upgrade_subscription";
		done = call(HttpMethod.PUT, upgrade, body, bearer(staff), Map.class).getBody();
		assertThat(done).containsEntry("price", 2400.0).containsEntry("afterExpiry", true);
		Organization waiting = stored(later.getOrganizationKeyId());
		// Queuing keeps the running subscription as the current one.
		assertThat(subscriptionOf(waiting).getOrganizationSubscriptionKeyId())
				.isEqualTo(running.getOrganizationSubscriptionKeyId());
		// nextPlan holds the key of the queued subscription, which has status 4 and starts where
		// the running plan ends.
		OrganizationSubscription next = organizationSubscriptionRepository.findById(waiting.getNextPlan()).orElseThrow();
		assertThat(next.getStatus()).isEqualTo((short) 4);
		assertThat(day(next.getStartDate())).isEqualTo(day(running.getEndDate()));
		LocalDate today = LocalDate.now();
		// The expected end is today plus six months, plus the day count of the running
		// twelve-month plan; for a coming year of 365 days, that is today plus six months plus 365
		// days.
		assertThat(day(next.getEndDate())).isEqualTo(
				today.plusMonths(6).plusDays(ChronoUnit.DAYS.between(today, today.plusMonths(12))).toString());
		// A second queuing attempt is refused while a next plan exists.
		assertThat(call(HttpMethod.PUT, upgrade, body, bearer(staff), Map.class).getBody())
				.containsEntry("message", "The organization already has a next plan assigned.");

		// Choosing both options at once is refused, here for the first organization.
		body.putAll(Map.of("immediate", true, "afterExpiry", true));
		assertThat(call(HttpMethod.PUT, "/api/organization/" + now.getOrganizationKeyId() + "/upgrade_subscription", body,
				bearer(staff), Map.class).getBody()).containsEntry("message", "Please select only one upgrade option!");
	}
}
