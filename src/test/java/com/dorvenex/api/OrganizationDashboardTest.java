/*
 * Seeds orders and payments straight into the repositories, skipping checkout, and then reads the
 * organization dashboard and sales summary as the organization's merchant admin with a portal
 * token. shops() builds the fixture shared by two tests, get() puts the organization id in front
 * of each path, and list() and sum() unpack the JSON. Payment times are relative to now, so the
 * day and month edges move the expected figures.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.OrderProducts;
import com.dorvenex.api.entity.OrderProductsKeyId;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.PaymentTransaction;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.repo.OrderProductsRepository;
import com.dorvenex.api.repo.OrderRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.PaymentTransactionRepo;
import com.dorvenex.api.repo.ProductsRepository;
import com.dorvenex.api.repo.UserRepository;

/**
 * The organization dashboard over saved orders and payments: a store in Karnataka paid 100 today and 100 yesterday,
 * one in Delhi 50 today; tea sold 3 in Karnataka, coffee 1 in each store.
 */
class OrganizationDashboardTest extends PortalTestBase {

	@Autowired
	OrganizationStoreRepository storeRepository;
	@Autowired
	ProductsRepository productsRepository;
	@Autowired
	OrderRepository orderRepository;
	@Autowired
	OrderProductsRepository orderProductsRepository;
	@Autowired
	PaymentTransactionRepo paymentRepository;
	@Autowired
	UserRepository userRepository;

	/**
	 * Fixture handles; delhi is null when a test has only one store.
	 */
	record Shops(Organization organization, String token, OrganizationStore karnataka, OrganizationStore delhi) {
	}

	/**
	 * Saves an active store with a unique name, named after its state, so that state filters can
	 * pick it out.
	 */
	OrganizationStore store(Organization organization, String state) {
		OrganizationStore store = new OrganizationStore();
		store.setOrganization(organization);
		store.setStoreUniqueName(unique("store-"));
		store.setStoreDisplayName(state + " store");
		store.setState(state);
		store.setStatus((short) 1);
		return storeRepository.save(store);
	}

	/**
	 * The order is saved first because its generated key forms each line's composite key with the
	 * product id. These orders carry only quantities, which feed the top products.
	 */
	void order(OrganizationStore store, Map<Products, Integer> lines) {
		Order order = new Order();
		order.setStore(store);
		order.setOrganization(store.getOrganization());
		order = orderRepository.save(order);
		for (Map.Entry<Products, Integer> line : lines.entrySet()) {
			OrderProducts orderProduct = new OrderProducts();
			orderProduct.setId(new OrderProductsKeyId(order.getOrderKeyId(), line.getKey().getProductId()));
			orderProduct.setOrder(order);
			orderProduct.setProducts(line.getKey());
			orderProduct.setQuantity(line.getValue());
			orderProductsRepository.save(orderProduct);
		}
	}

	/**
	 * The transaction date and the creation time are both set to the given time, and status 1 with
	 * UPI matches the payments made through checkout.
	 */
	void payment(OrganizationStore store, User user, String amount, LocalDateTime at) {
		PaymentTransaction payment = new PaymentTransaction();
		payment.setStore(store);
		payment.setOrganization(store.getOrganization());
		payment.setUser(user);
		payment.setMethodType("UPI");
		payment.setAmount(new BigDecimal(amount));
		payment.setStatus((short) 1);
		payment.setTransactionDate(at);
		payment.setCreatedAt(at);
		paymentRepository.save(payment);
	}

	Shops shops() {
		PlatformUser admin = merchantAdmin();
		Organization organization = admin.getOrganization();
		OrganizationStore karnataka = store(organization, "Karnataka");
		OrganizationStore delhi = store(organization, "Delhi");
		Products tea = new Products();
		tea.setOrganization(organization);
		tea.setProductName("Tea");
		tea.setSellingPrice(new BigDecimal("20.00"));
		tea = productsRepository.save(tea);
		Products coffee = new Products();
		coffee.setOrganization(organization);
		coffee.setProductName("Coffee");
		coffee.setSellingPrice(new BigDecimal("30.00"));
		coffee = productsRepository.save(coffee);
		order(karnataka, Map.of(tea, 3, coffee, 1));
		order(delhi, Map.of(coffee, 1));
		User customer = new User();
		customer.setMobileNumber(newMobileNumber());
		customer = userRepository.save(customer);
		LocalDateTime now = LocalDateTime.now().withNano(0);
		// Latest first, the payments are Karnataka today (100), Delhi one second earlier (50) and
		// Karnataka yesterday (100), which is the order asserted for the last transactions.
		payment(karnataka, customer, "100.00", now.minusDays(1));
		payment(karnataka, customer, "100.00", now);
		payment(delhi, customer, "50.00", now.minusSeconds(1));
		return new Shops(organization, portalToken(admin), karnataka, delhi);
	}

	Map<String, Object> get(Shops shops, String path) {
		return call(HttpMethod.GET, "/api/organizations/" + shops.organization().getOrganizationKeyId() + path, null,
				bearer(shops.token()), Map.class).getBody();
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> body, String key) {
		return (List<Map<String, Object>>) body.get(key);
	}

	static double sum(List<Map<String, Object>> rows, String key) {
		// Values are read through Number because JSON numbers may come back as Integer or Double.
		return rows.stream().mapToDouble(row -> ((Number) row.get(key)).doubleValue()).sum();
	}

	@Test
	void dashboardSumsTheOrganizationsPaymentsAndOrders() {
		Shops shops = shops();
		Map<String, Object> dashboard = get(shops, "/dashboard");

		// 100 + 100 + 50 = 250 across the two stores, with Karnataka listed first at 200 from 2
		// transactions.
		assertThat(((Map<String, Object>) dashboard.get("sales")).get("totalSales")).isEqualTo(250.0);
		List<Map<String, Object>> stores = list(dashboard, "stores");
		assertThat(stores).extracting(s -> s.get("storeKeyId"), s -> s.get("totalRevenue"), s -> s.get("totalTransactions"))
				.containsExactly(tuple(shops.karnataka().getStoreKeyId(), 200.0, 2),
						tuple(shops.delhi().getStoreKeyId(), 50.0, 1));
		assertThat(stores.get(0)).containsEntry("state", "Karnataka");
		assertThat(list(dashboard, "last10Transactions")).extracting(t -> ((Number) t.get("amount")).doubleValue())
				.containsExactly(100.0, 50.0, 100.0);
		List<Map<String, Object>> report = list(dashboard, "salesReport");
		// Twelve rows are expected when no filter is given, and together they hold all 250.
		assertThat(report).hasSize(12);
		assertThat(sum(report, "totalSales")).isEqualTo(250.0);
		// Tea 3 from Karnataka; coffee 1 + 1 = 2 across both stores.
		assertThat(list(dashboard, "topProducts")).extracting(p -> p.get("productName"), p -> p.get("totalQuantity"))
				.containsExactly(tuple("Tea", 3),
						tuple("Coffee", 2));

		Map<String, Object> summary = get(shops, "/sales-summary");
		// Today 150 (100 + 50) against yesterday's 100 is +50%. totalOrders matches the payments
		// made this month: three, or two on the first day of a month, when yesterday's payment
		// falls in the previous month.
		assertThat(summary).containsEntry("todaySales", 150.0).containsEntry("todaySalesFormatted", "150.00")
				.containsEntry("totalSales", 250.0).containsEntry("salesChangePercentage", 50.0)
				.containsEntry("uniqueCustomerCount", 1)
				.containsEntry("totalOrders", LocalDate.now().getDayOfMonth() == 1 ? 2 : 3);
	}

	@Test
	void aStoresGrowthComparesThisMonthWithTheLast() {
		PlatformUser admin = merchantAdmin();
		OrganizationStore goa = store(admin.getOrganization(), "Goa");
		User customer = new User();
		customer.setMobileNumber(newMobileNumber());
		customer = userRepository.save(customer);
		LocalDateTime now = LocalDateTime.now().withNano(0);
		// 40 on the first day of last month and 60 now: revenue 100, growth (60 − 40) / 40 = 50%.
		payment(goa, customer, "40.00", now.minusMonths(1).withDayOfMonth(1));
		payment(goa, customer, "60.00", now);

		Map<String, Object> dashboard = get(new Shops(admin.getOrganization(), portalToken(admin), goa, null), "/dashboard");
		assertThat(list(dashboard, "stores")).singleElement().satisfies(s -> assertThat(s)
				.containsEntry("totalRevenue", 100.0).containsEntry("revenueGrowthPercentage", 50.0));
	}

	@Test
	void statesAndTimeFilterNarrowTheDashboard() {
		Shops shops = shops();
		// Limited to Karnataka over seven days: one store and its two payments, seven daily rows
		// with today's 100 in the last one, and 200 in total.
		Map<String, Object> karnataka = get(shops, "/dashboard?states=Karnataka&filter=7 days");

		assertThat(list(karnataka, "stores")).extracting(s -> s.get("storeKeyId"))
				.containsExactly(shops.karnataka().getStoreKeyId());
		assertThat(list(karnataka, "last10Transactions")).hasSize(2);
		List<Map<String, Object>> days = list(karnataka, "salesReport");
		assertThat(days).hasSize(7);
		assertThat(((Number) days.get(6).get("totalSales")).doubleValue()).isEqualTo(100.0);
		assertThat(sum(days, "totalSales")).isEqualTo(200.0);
		// Only the Karnataka order counts, so coffee drops to 1.
		assertThat(list(karnataka, "topProducts")).extracting(p -> p.get("productName"), p -> p.get("totalQuantity"))
				.containsExactly(tuple("Tea", 3),
						tuple("Coffee", 1));

		// The lower-case "delhi" still selects the Delhi store; with no Delhi sales yesterday the
		// change is reported as 0.0.
		assertThat(get(shops, "/sales-summary?states=delhi")).containsEntry("todaySales", 50.0)
				.containsEntry("totalSales", 50.0).containsEntry("salesChangePercentage", 0.0);
	}
}
