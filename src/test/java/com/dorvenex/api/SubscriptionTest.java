/*
 * Tests the subscription plan endpoints for staff and merchants. The covered steps are creating,
 * searching, filtering, updating, soft-deleting and reactivating plans; fixed drop-downs;
 * subscription details seen by an organization and by staff; and the messages for refused
 * requests. Plans come from the base class through the create endpoint, with a new currency each
 * time. get wraps a bearer-authenticated GET and decodes the body to the requested type.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.OrganisationEmailVerification;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.repo.OrganisationEmailVerificationRepository;

class SubscriptionTest extends SubscriptionTestBase {

	@Autowired
	OrganisationEmailVerificationRepository verificationRepository;

	<T> T get(String url, String token, Class<T> type) {
		return call(HttpMethod.GET, url, null, bearer(token), type).getBody();
	}

	@Test
	void plansAreCreatedListedUpdatedDeletedAndReactivated() {
		String token = staffToken();
		// A unique time period means the filters and lists below can match only this plan.
		String timePeriod = unique("tp");
		Subscription plan = plan(token, unique("plan"), timePeriod, 1, 100);
		int id = plan.getSubscriptionKeyId();
		assertThat(plan.getStatus()).isEqualTo(Subscription.Status.Active);
		assertThat(plan.getMaxStaff()).isEqualTo(5);
		// The body sends the end date as "2030-06-30" only. The stored value lands on 23:59:59 in
		// the system zone, so the whole last day counts.
		assertThat(plan.getEndDate().toInstant().atZone(ZoneId.systemDefault()).toLocalTime())
				.isEqualTo(LocalTime.of(23, 59, 59));

		// A search by the unique name matches one plan even with a page size of 5.
		Map<String, Object> page = get("/api/subscription?size=5&search=" + plan.getName(), token, Map.class);
		assertThat(page.get("totalElements")).isEqualTo(1);
		assertThat((List<Map<String, Object>>) page.get("data")).extracting(p -> p.get("subscriptionKeyId")).containsExactly(id);
		assertThat(get("/api/subscription?filter=" + timePeriod, token, Map.class).get("totalElements")).isEqualTo(1);

		String newName = unique("plan");
		// Updates to a new unique name, 3 months and price 250 in the same currency.
		Map<String, Object> body = planBody(newName, timePeriod, 3, 250, plan.getCurrency());
		Map<String, Object> updated = call(HttpMethod.PUT, "/api/subscription-update/" + id, body, bearer(token), Map.class).getBody();
		assertThat(updated.get("price")).isEqualTo(250);
		assertThat(subscriptionRepository.findById(id).orElseThrow().getName()).isEqualTo(newName);

		String email = unique("new-") + "@shop.example";
		// Saves a verification row holding the email and "link-" + email. The query below sends
		// these back as emailId and token.
		verificationRepository.save(new OrganisationEmailVerification(null, email, null, null, null, "link-" + email, new Date()));
		String byTimePeriod = "/api/subscriptions?timePeriod=" + timePeriod + "&token=link-" + email + "&emailId=" + email;
		// With a valid email and token, listing by time period returns only the renamed plan.
		assertThat(get(byTimePeriod, token, List.class)).extracting(p -> ((Map<String, Object>) p).get("name")).containsExactly(newName);
		assertThat(get("/api/subscriptions/time-period", token, List.class)).contains(Map.of("label", timePeriod, "value", timePeriod));
		assertThat(get("/api/subscriptions/dropdown", token, List.class)).contains(Map.of("subscriptionKeyId", id, "name", newName));

		// Deleting is soft: the row stays and only its status changes, as the next line checks.
		assertThat(call(HttpMethod.DELETE, "/api/subscription/" + id, null, bearer(token), String.class).getBody())
				.isEqualTo("Subscription with  " + newName + " has been successfully soft-deleted.");
		assertThat(subscriptionRepository.findById(id).orElseThrow().getStatus()).isEqualTo(Subscription.Status.InActive);
		// Inactive plans drop out of the time-period and dropdown lists.
		assertThat(get("/api/subscriptions/time-period", token, List.class)).doesNotContain(Map.of("label", timePeriod, "value", timePeriod));
		assertThat(get("/api/subscriptions/dropdown", token, List.class)).doesNotContain(Map.of("subscriptionKeyId", id, "name", newName));
		// With no active plan for the time period, the endpoint returns a message map instead of a
		// list.
		assertThat(get(byTimePeriod, token, Map.class)).containsEntry("message", "Subscription is empty");

		// Setting the status to Active through PATCH makes the deleted plan active again.
		assertThat(call(HttpMethod.PATCH, "/api/change-status/" + id + "?status=Active", null, bearer(token), String.class)
				.getBody()).isEqualTo("Status updated sucessfully");
		assertThat(subscriptionRepository.findById(id).orElseThrow().getStatus()).isEqualTo(Subscription.Status.Active);
	}

	@Test
	void dropdownsListStatusesTimePeriodsAndCurrencies() {
		String token = staffToken();
		// These lists are fixed: the two statuses in order, and four durations whose values are
		// strings.
		assertThat(get("/api/subscription/status/dropdown", token, List.class)).containsExactly("Active", "InActive");
		assertThat(get("/api/subscription/timeperiod/dropdown", token, List.class)).containsExactly(
				Map.of("label", "Month", "duration", "1"), Map.of("label", "3 Months", "duration", "3"),
				Map.of("label", "6 Months", "duration", "6"), Map.of("label", "12 Months", "duration", "12"));
		assertThat(get("/api/current/dropdown", token, List.class)).extracting(c -> ((Map<?, ?>) c).get("currencyName"))
				.contains("Indian Rupee (Rs)");
	}

	@Test
	void anOrganizationSeesItsSubscriptionAndStaffSeeEveryOrganizations() {
		String token = staffToken();
		Subscription plan = plan(token, unique("plan"), "monthly", 1, 100);
		PlatformUser merchant = merchantAdmin();
		// Repoints the merchant administrator's existing organization subscription to the new plan
		// directly in the database. Eligible staff is copied from the plan's maxStaff (5).
		OrganizationSubscription subscribed = organizationSubscriptionRepository
				.findById(merchant.getOrganization().getOrganizationSubscription().getOrganizationSubscriptionKeyId()).orElseThrow();
		subscribed.setSubscription(plan);
		subscribed.setEligibleStaff(plan.getMaxStaff());
		organizationSubscriptionRepository.save(subscribed);
		String merchantToken = portalToken(merchant);

		// With the merchant's own token, the organization details contain just its organization
		// with the one subscription.
		Map<String, Object> own = get("/api/org_subscription/details?SubscriptionName=" + plan.getName(), merchantToken, Map.class);
		assertThat(own.get("totalElements")).isEqualTo(1);
		Map<String, Object> organization = ((List<Map<String, Object>>) own.get("data")).get(0);
		assertThat(organization.get("organizationId")).isEqualTo(merchant.getOrganization().getOrganizationKeyId());
		assertThat((List<Map<String, Object>>) organization.get("subscriptionsDetails")).singleElement().satisfies(s -> assertThat(s)
				.containsEntry("subscriptionName", plan.getName()).containsEntry("status", "Active").containsEntry("eligibleStaff", 5));

		for (String url : List.of("/api/subscription/details", "/api/subscription/details?organizationType=Merchant&SubscriptionName=" + plan.getName())) {
			// The bare URL is sent with the merchant token and the filtered URL with the staff
			// token. Both must return a single row for the merchant's organization.
			Map<String, Object> details = get(url, url.contains("?") ? token : merchantToken, Map.class);
			assertThat((List<Map<String, Object>>) details.get("data")).singleElement().satisfies(s -> assertThat(s)
					.containsEntry("organizationName", merchant.getOrganization().getOrganizationName())
					.containsEntry("organizationType", "Merchant").containsEntry("subscriptionName", plan.getName())
					.containsEntry("status", "Active").containsEntry("eligibleStaff", 5));
		}
	}

	@Test
	void plansRefuseATakenNameAStrangerAndAnInactivePlan() {
		String token = staffToken();
		Subscription plan = plan(token, unique("plan"), "monthly", 1, 100);
		Subscription other = plan(token, unique("plan"), "monthly", 1, 100);
		Map<String, Object> body = planBody(plan.getName(), "monthly", 1, 100, plan.getCurrency());
		// A taken name is refused on create, and also on update of a different plan; the two
		// messages are worded differently.
		assertThat(call(HttpMethod.POST, "/api/subscription-create", body, bearer(token), Map.class).getBody())
				.containsEntry("message", "Subscription Name is already exist.");
		assertThat(call(HttpMethod.PUT, "/api/subscription-update/" + other.getSubscriptionKeyId(), body, bearer(token),
				Map.class).getBody()).containsEntry("message", "Subscription Name already exists.");
		// A token with no matching verification row is refused.
		assertThat(get("/api/subscriptions?timePeriod=monthly&token=wrong&emailId=nobody@shop.example", token, Map.class))
				.containsEntry("message", "Invalid Token");
		// An empty SubscriptionName is refused with a message and not treated as "all".
		assertThat(get("/api/org_subscription/details?SubscriptionName=", token, Map.class))
				.containsEntry("message", "Bad Request need to pass Subscription Name !");

		// Soft-deletes the plan first, so it can no longer be given to an organization.
		call(HttpMethod.DELETE, "/api/subscription/" + plan.getSubscriptionKeyId(), null, bearer(token), String.class);
		int organization = organization(MERCHANT).getOrganizationKeyId();
		// Giving the inactive plan fails with a message that ends in the plan's key.
		assertThat(call(HttpMethod.POST, "/api/subscriptions?subscriptionKeyId=" + plan.getSubscriptionKeyId()
				+ "&organizationKeyId=" + organization, null, bearer(token), Map.class).getBody())
				.containsEntry("message", "Subscription not found in DB:" + plan.getSubscriptionKeyId());
	}
}
