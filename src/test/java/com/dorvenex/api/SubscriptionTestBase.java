package com.dorvenex.api;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.Currency;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.repo.CurrencyRepository;
import com.dorvenex.api.repo.SubscriptionRepository;

/** Portal staff of the platform itself and the subscription plans they create. */
abstract class SubscriptionTestBase extends PortalTestBase {

	@Autowired
	CurrencyRepository currencyRepository;
	@Autowired
	SubscriptionRepository subscriptionRepository;

	/** Signs in a new member of the platform's own staff; returns the bearer token. */
	String staffToken() {
		Organization dorvenex = organization(DORVENEX);
		// Each call makes a new staff user with the Administrator role, so tests never share a
		// session.
		return portalToken(platformUser(dorvenex, unique("staff-") + "@dorvenex.example", role(dorvenex, "Administrator")));
	}

	/** The body of a plan of 5 staff, 50 products and 2 stores that ends on 30 June 2030. */
	Map<String, Object> planBody(String name, String timePeriod, int months, int price, Currency currency) {
		// Map.of takes at most ten pairs, so the body is built in a mutable HashMap and completed
		// below.
		Map<String, Object> body = new HashMap<>(Map.of("name", name, "description", "plan " + name, "timePeriod",
				timePeriod, "durationInMonths", months, "currencyKeyID", currency.getCurrencyKeyId(), "price", price,
				"sellingPrice", price, "maxStaff", 5, "maxProducts", 50, "maxStores", 2));
		body.putAll(Map.of("maxOrder", 100, "maxCustomer", 100, "maxMarketing", 10, "startDate", "2025-01-01",
				"endDate", "2030-06-30"));
		return body;
	}

	/** Creates a plan in a new currency through the portal; returns its stored row. */
	Subscription plan(String token, String name, String timePeriod, int months, int price) {
		// Each plan gets a new currency with a unique name, so plans from different tests never
		// share one.
		Currency currency = currencyRepository.save(new Currency(0, unique("cur-"), "€"));
		Map<String, Object> created = call(HttpMethod.POST, "/api/subscription-create",
				planBody(name, timePeriod, months, price, currency), bearer(token), Map.class).getBody();
		return subscriptionRepository.findById((Integer) created.get("subscriptionKeyId")).orElseThrow();
	}
}
