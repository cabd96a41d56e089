/*
 * Checks two repository queries against the database: a case-insensitive weight lookup, and
 * per-store revenue and transaction counts over saved orders. The revenue test builds one
 * organization with two stores, saves orders against both, and asserts that only the first store's
 * orders are summed and counted.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.Weight;
import com.dorvenex.api.repo.OrderRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.WeightRepo;

class DataModelTest extends ApiTestBase {

	@Autowired
	WeightRepo weightRepo;
	@Autowired
	OrganizationRepository organizationRepository;
	@Autowired
	OrganizationStoreRepository storeRepository;
	@Autowired
	OrderRepository orderRepository;

	@Test
	void nativeQueryFindsWeightByNameIgnoringCase() {
		// The argument is upper case, so a match shows the lookup ignores case; the result is an
		// Optional whose unit is then compared.
		assertThat(weightRepo.findByNameIgnoreCase("KILOGRAM")).get().extracting(Weight::getUnit).isEqualTo("kg");
	}

	@Test
	void jpqlQuerySumsRevenueOfOneStore() {
		Organization organization = new Organization();
		organization.setCreatedOn(new Date());
		organization = organizationRepository.save(organization);
		OrganizationStore store = newStore(organization);
		OrganizationStore otherStore = newStore(organization);

		// Worked numbers: the first store's orders are 10.50 and 4.25, giving 14.75 and a count of
		// 2; the 99.00 order on the other store must be left out of both.
		newOrder(store, organization, "10.50");
		newOrder(store, organization, "4.25");
		newOrder(otherStore, organization, "99.00");

		// isEqualByComparingTo compares by value, so a returned scale such as 14.750 still passes
		// where equals would fail.
		assertThat(orderRepository.findTotalRevenueByStoreId(store.getStoreKeyId().longValue()))
				.isEqualByComparingTo("14.75");
		assertThat(orderRepository.countTransactionsByStoreId(store.getStoreKeyId().longValue())).isEqualTo(2);
	}

	/**
	 * Orders point at a saved store, so each store is persisted before any order refers to it.
	 */
	private OrganizationStore newStore(Organization organization) {
		OrganizationStore store = new OrganizationStore();
		store.setOrganization(organization);
		return storeRepository.save(store);
	}

	private void newOrder(OrganizationStore store, Organization organization, String amount) {
		Order order = new Order();
		order.setStore(store);
		order.setOrganization(organization);
		order.setOrderDate(new Date());
		order.setTotalAmount(new BigDecimal(amount));
		orderRepository.save(order);
	}
}
