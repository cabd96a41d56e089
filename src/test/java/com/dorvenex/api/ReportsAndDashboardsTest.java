/*
 * Exercises the report, admin-dashboard and business-dashboard endpoints over HTTP. Each test
 * seeds its own rows through repositories, then compares the decoded JSON the endpoints return.
 * shop() is the common fixture: it gives a merchant's organization and store one fresh unique
 * state, so queries filtered by that state see only this test's rows, and it saves two orders and
 * one payment stamped at the same second. get, rows and map send a GET with the given user's
 * bearer portal token and return the body as maps, lists, numbers and strings. The business-figure
 * tests read totals before and after their inserts, because the shared database holds other rows
 * that also count toward platform-wide figures.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.OrderPayment;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.PaymentTransaction;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.ShoppingCart;
import com.dorvenex.api.entity.Ticket;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.repo.OrderPaymentRepository;
import com.dorvenex.api.repo.OrderRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.PaymentTransactionRepo;
import com.dorvenex.api.repo.ShoppingCartRepository;
import com.dorvenex.api.repo.TicketRepository;
import com.dorvenex.api.repo.UserRepository;

/**
 * Reports, the platform's dashboard and the business figures over saved orders and payments. A merchant's store (in a
 * state of its own) has a completed order of 150 paid by UPI today and a pending order of 40.
 */
class ReportsAndDashboardsTest extends PortalTestBase {

	/**
	 * Repositories for seeding rows directly; organizationRepository and platformUserRepository,
	 * used below, are inherited rather than declared here.
	 */
	@Autowired
	OrganizationStoreRepository storeRepository;
	@Autowired
	OrderRepository orderRepository;
	@Autowired
	PaymentTransactionRepo paymentRepository;
	@Autowired
	OrderPaymentRepository orderPaymentRepository;
	@Autowired
	UserRepository userRepository;
	@Autowired
	ShoppingCartRepository cartRepository;
	@Autowired
	TicketRepository ticketRepository;

	/**
	 * Fixture bundle returned by shop(); state is the unique string shared by the organization and
	 * its store, so a states= filter isolates this test's data.
	 */
	record Shop(PlatformUser admin, Organization organization, OrganizationStore store, User customer, Order completed,
			Order pending, PaymentTransaction payment, String state) {
	}

	/**
	 * Saves an active store whose names and id are made unique, so runs sharing a database do not
	 * collide; the state is what state-filtered reports match on.
	 */
	OrganizationStore store(Organization organization, String state) {
		OrganizationStore store = new OrganizationStore();
		store.setOrganization(organization);
		store.setStoreUniqueName(unique("store-"));
		store.setStoreDisplayName(unique("Store "));
		store.setStoreUniqueId(unique("S-"));
		store.setState(state);
		store.setStatus((short) 1);
		return storeRepository.save(store);
	}

	/**
	 * Each customer gets a new mobile number, so every call adds a distinct user; the platform
	 * dashboard counts these toward totalActiveUsers.
	 */
	User customer() {
		User user = new User();
		user.setMobileNumber(newMobileNumber());
		user.setStatus((short) 1);
		return userRepository.save(user);
	}

	/**
	 * The organization is copied from the store so organization-level queries find the order
	 * without going through the store; the total is parsed from a string to keep its exact scale,
	 * for example "150.00".
	 */
	Order order(OrganizationStore store, User user, int status, String total, LocalDateTime at) {
		Order order = new Order();
		order.setStore(store);
		order.setOrganization(store.getOrganization());
		order.setUser(user);
		order.setOrderNo(unique("ORD-"));
		order.setStatus((short) status);
		order.setTotalAmount(new BigDecimal(total));
		// The local time is turned into an instant in the JVM's default zone, so "today" in the
		// reports matches the test's clock only when both sides run in the same zone.
		order.setOrderDate(Date.from(at.atZone(ZoneId.systemDefault()).toInstant()));
		return orderRepository.save(order);
	}

	/**
	 * Store, organization and user are copied from the order onto the payment, and status 1 is
	 * saved; the tests expect such payments to be reported under the Completed filter.
	 */
	PaymentTransaction payment(Order order, String method, String amount, LocalDateTime at) {
		PaymentTransaction payment = new PaymentTransaction();
		payment.setOrder(order);
		payment.setStore(order.getStore());
		payment.setOrganization(order.getOrganization());
		payment.setUser(order.getUser());
		payment.setMethodType(method);
		payment.setAmount(new BigDecimal(amount));
		payment.setStatus((short) 1);
		payment.setTransactionDate(at);
		return paymentRepository.save(payment);
	}

	/**
	 * Builds the figures the report tests check: a completed order of 150 and a pending order of
	 * 40 sum to an order amount of 190, while only the 150 UPI payment counts as a transaction.
	 */
	Shop shop() {
		PlatformUser admin = merchantAdmin();
		String state = unique("State-");
		Organization organization = admin.getOrganization();
		// The organization's state is set and saved too, because the admin dashboard filters
		// organizations, not just stores, by state.
		organization.setState(state);
		organizationRepository.save(organization);
		OrganizationStore store = store(organization, state);
		User customer = customer();
		// Truncated to whole seconds, so the orders and the payment carry the same timestamp with
		// no sub-second part.
		LocalDateTime now = LocalDateTime.now().withNano(0);
		Order completed = order(store, customer, 30, "150.00", now);
		Order pending = order(store, customer, 3, "40.00", now);
		return new Shop(admin, organization, store, customer, completed, pending,
				payment(completed, "UPI", "150.00", now), state);
	}

	/**
	 * Staff user of the DORVENEX organization with the Administrator role; its report queries span
	 * every organization, so tests filter its rows by key.
	 */
	PlatformUser platformAdmin() {
		Organization platform = organization(DORVENEX);
		return platformUser(platform, unique("staff-") + "@dorvenex.example", role(platform, "Administrator"));
	}

	<T> T get(PlatformUser user, String path, Class<T> type) {
		// A new portal token is made on each call; error replies are decoded into the requested
		// type too, which is why refusal checks read a map and search its toString for the
		// message.
		return call(HttpMethod.GET, path, null, bearer(portalToken(user)), type).getBody();
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> rows(PlatformUser user, String path) {
		return get(user, path, List.class);
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> map(PlatformUser user, String path) {
		return get(user, path, Map.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	void reportsOfAMerchantsStores() throws Exception {
		Shop shop = shop();
		PlatformUser admin = shop.admin();

		// The merchant admin has one store, so exactly one row comes back: totalOrderAmount ₹190
		// covers both orders (150 + 40), while transactionCount 1 and ₹150 count only the UPI
		// payment. Amounts are rupee strings without decimals.
		assertThat(rows(admin, "/api/reports/store-reports?status=Completed")).singleElement()
				.isEqualTo(Map.of("storeDisplayName", shop.store().getStoreDisplayName(), "totalOrderCount", 1,
						"totalOrderAmount", "₹ 190", "transactionCount", 1, "transactionAmount", "₹ 150",
						"transactionStatus", "Completed", "storeKeyId", shop.store().getStoreKeyId(), "storeUniqueId",
						shop.store().getStoreUniqueId()));

		// The export returns xlsx bytes; row 0 of sheet Reports holds headers, so getLastRowNum()
		// of 1 (zero-based) means one data row. Its cells are serial 1, store name, order count 2,
		// ₹190, transaction count 1, ₹150 and the status.
		try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(
				get(admin, "/api/reports/export-store-reports?status=Completed", byte[].class)))) {
			assertThat(book.getSheet("Reports").getLastRowNum()).isEqualTo(1);
			Row row = book.getSheet("Reports").getRow(1);
			assertThat(List.of(row.getCell(0).getNumericCellValue(), row.getCell(1).getStringCellValue(),
					row.getCell(2).getNumericCellValue(), row.getCell(3).getStringCellValue(),
					row.getCell(4).getNumericCellValue(), row.getCell(5).getStringCellValue(),
					row.getCell(6).getStringCellValue()))
					.containsExactly(1.0, shop.store().getStoreDisplayName(), 2.0, "₹ 190", 1.0, "₹ 150", "Completed");
		}

		// Both orders are listed; the pending one has no payment, so paymentType is "N/A" and
		// transactionId is null. Amounts decode as Double, and the transaction id as Integer,
		// hence intValue().
		assertThat(rows(admin, "/api/reports/store/" + shop.store().getStoreKeyId() + "/orders"))
				.extracting(o -> o.get("orderNo"), o -> o.get("paymentType"), o -> o.get("totalAmount"),
						o -> o.get("transactionId"))
				.containsExactlyInAnyOrder(
						tuple(shop.completed().getOrderNo(), "UPI", 150.0, shop.payment().getTransactionId().intValue()),
						tuple(shop.pending().getOrderNo(), "N/A", 40.0, null));

		// containsExactly also checks that the dropdown keeps this order.
		assertThat(rows(admin, "/api/reports/status-dropdown")).extracting(s -> s.get("value"))
				.containsExactly("Pending", "Completed", "Failed", "Refund Pending", "Refund", "Refund Failed");

		// The xAxis holds seven English weekday names ending with today, and the "All Data" series
		// has one entry per name in the same order. Index 6 is therefore today, with 150.00 from
		// the payment, and index 5 is yesterday, reported as the string "0".
		Map<String, Object> sales = map(admin, "/api/reports/sales-or-orders-graph?type=sales&filter=Last Week");
		List<String> days = (List<String>) sales.get("xAxis");
		assertThat(days).hasSize(7).endsWith(LocalDate.now().getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL,
				java.util.Locale.ENGLISH));
		List<Map<String, Object>> series = ((Map<String, List<Map<String, Object>>>) sales.get("graphData")).get("All Data");
		assertThat(series).extracting(d -> d.get("day")).containsExactlyElementsOf(days);
		assertThat(series.get(6)).containsEntry("totalSalesAmount", "150.00");
		assertThat(series.get(5)).containsEntry("totalSalesAmount", "0");
		// The y-axis expected here is fixed ticks from 0 to 100,000 in steps of 20,000; zero is
		// rendered "₹ .00".
		assertThat(sales.get("yAxis")).isEqualTo(List.of("₹ .00", "₹ 20,000.00", "₹ 40,000.00", "₹ 60,000.00",
				"₹ 80,000.00", "₹ 100,000.00"));
		Map<String, Object> orders = map(admin, "/api/reports/sales-or-orders-graph?type=orders&filter=Last Week");
		// Today's entry expects one order, although both shop orders were saved today.
		assertThat(((Map<String, List<Map<String, Object>>>) orders.get("graphData")).get("All Data").get(6))
				.containsEntry("totalOrders", 1);
		assertThat(orders.get("yAxis")).isEqualTo(List.of(0, 10, 20, 30, 40, 50));

		// A merchant admin's top-stores row has exactly these four keys; compare the platform
		// admin's rows, which also carry organizationKeyId.
		assertThat(rows(admin, "/api/reports/top-stores")).containsExactly(Map.of("storeKeyId",
				shop.store().getStoreKeyId(), "storeDisplayName", shop.store().getStoreDisplayName(), "totalOrders", 1,
				"totalSales", 150.0));
	}

	@Test
	void reportsFollowTheOrganizationTypeRoleAndStatus() {
		Shop shop = shop();
		PlatformUser platform = platformAdmin();
		// The platform admin gets rows from every organization, so they are narrowed to this
		// shop's organization; the status is given in lower case here, and the rows carry
		// organizationName.
		assertThat(rows(platform, "/api/reports/store-reports?status=completed"))
				.filteredOn(r -> shop.organization().getOrganizationKeyId().equals(r.get("organizationKeyId")))
				.extracting(r -> r.get("organizationName"), r -> r.get("totalOrderCount"), r -> r.get("totalOrderAmount"),
						r -> r.get("transactionCount"), r -> r.get("transactionAmount"))
				.containsExactly(tuple(shop.organization().getOrganizationName(), 2, "₹ 190", 1, "₹ 150"));
		assertThat(rows(platform, "/api/reports/top-stores")).allSatisfy(r -> assertThat(r).containsKey("organizationKeyId"));

		// a store manager sees only the stores assigned to them; pending payments are a status of their own
		OrganizationStore other = store(shop.organization(), shop.state());
		Order otherOrder = order(other, shop.customer(), 30, "70.00", LocalDateTime.now());
		payment(otherOrder, "CARD", "70.00", LocalDateTime.now());
		// The payment is saved with status 1 and then updated to status 3; the test expects status
		// 3 to be reported under Pending.
		PaymentTransaction pending = payment(shop.pending(), "CARD", "40.00", LocalDateTime.now());
		pending.setStatus((short) 3);
		paymentRepository.save(pending);
		assertThat(rows(shop.admin(), "/api/reports/store-reports?status=Completed")).hasSize(2);
		// The manager is assigned only the first store, so its Pending report has a single row
		// with the 40 payment, although the other store also belongs to the organization.
		PlatformUser manager = platformUser(shop.organization(), unique("manager-") + "@shop.example",
				role(shop.organization(), "Store Manager"));
		manager.setOrganizationStore(new ArrayList<>(List.of(shop.store())));
		manager = platformUserRepository.save(manager);
		assertThat(rows(manager, "/api/reports/store-reports?status=Pending")).singleElement()
				.satisfies(r -> assertThat(r).containsEntry("storeKeyId", shop.store().getStoreKeyId())
						.containsEntry("transactionCount", 1).containsEntry("transactionAmount", "₹ 40")
						.containsEntry("totalOrderCount", 1).containsEntry("transactionStatus", "Pending"));

		// The test expects a payment of status 20 to appear under the Refund filter, labelled
		// "Refunded"; only the other store has one, so one row comes back.
		PaymentTransaction refunded = payment(otherOrder, "CARD", "70.00", LocalDateTime.now());
		refunded.setStatus((short) 20);
		paymentRepository.save(refunded);
		assertThat(rows(shop.admin(), "/api/reports/store-reports?status=Refund")).singleElement()
				.satisfies(r -> assertThat(r).containsEntry("storeKeyId", other.getStoreKeyId())
						.containsEntry("transactionCount", 1).containsEntry("transactionStatus", "Refunded"));

		// An unknown status name is refused with an error body naming the status.
		assertThat(map(shop.admin(), "/api/reports/store-reports?status=paid").toString()).contains("Invalid status: paid");
		// The platform admin's organization does not own the merchant's store, so the per-store
		// orders endpoint refuses it.
		assertThat(map(platform, "/api/reports/store/" + shop.store().getStoreKeyId() + "/orders").toString())
				.contains("Store not found or does not belong to your organization.");
	}

	@Test
	void platformDashboardOverAState() {
		Shop shop = shop();
		// An order with a fresh customer and a card payment of 50, both two days old, add revenue
		// and a second active user but no order for today.
		Order older = order(shop.store(), customer(), 9, "50.00", LocalDateTime.now().minusDays(2));
		payment(older, "CARD", "50.00", LocalDateTime.now().minusDays(2));
		// The test expects an organization saved with status 24 in the same state to be counted as
		// interested, not as active.
		Organization interested = organization(MERCHANT);
		interested.setStatus((short) 24);
		interested.setState(shop.state());
		organizationRepository.save(interested);
		// An Open ticket of the shop's organization is expected to count as the single active
		// ticket.
		Ticket ticket = new Ticket();
		ticket.setTicketNo(unique("T-"));
		ticket.setStatus("Open");
		ticket.setOrganization(shop.organization());
		ticketRepository.save(ticket);
		PlatformUser platform = platformAdmin();
		String states = "?states=" + shop.state();

		// Worked figures: revenue 200 = 150 + 50 from both payments, and today's revenue is 150.
		// Active users are 2, the shop's customer and the older order's customer. Only the shop's
		// organization counts as active, and both totalOrder and todayOrder are 1.
		assertThat(map(platform, "/api/admin-dashboard" + states)).isEqualTo(Map.of("totalRevenue", "₹ 200",
				"totalRevenueFormatted", "200.00", "todaysTotalRevenue", "₹ 150", "todaysTotalRevenueFormatted", "150.00",
				"totalActiveOrganization", 1, "totalActiveUsers", 2, "totalOrder", 1, "todayOrder", 1, "interested", 1,
				"activeTicket", 1));
		// Over a week, the shop's organization alone ranks: 2 orders, 2 customers and ₹200; the
		// interested organization has no orders.
		assertThat(rows(platform, "/api/admin-dashboard/top-organizations?timeFrame=week&states=" + shop.state()))
				.containsExactly(Map.of("organizationId", shop.organization().getOrganizationKeyId(), "organizationName",
						shop.organization().getOrganizationName(), "orderCount", 2, "customerCount", 2, "revenueAmount",
						"₹ 200"));
		// The month's payments are grouped by method: the UPI 150 and the card 50 form separate
		// entries of count 1.
		assertThat(rows(platform, "/api/admin-dashboard/payment-methods?timeFilter=Month&states=" + shop.state()))
				.containsExactlyInAnyOrder(Map.of("paymentMethod", "UPI", "paymentCount", 1, "totalAmount", "₹ 150"),
						Map.of("paymentMethod", "CARD", "paymentCount", 1, "totalAmount", "₹ 50"));
		// This endpoint takes no state filter, so the row is picked by key; daysAgo reads "Today"
		// because the organization was saved during this test.
		assertThat(rows(platform, "/api/admin-dashboard/interested-organizations"))
				.filteredOn(o -> interested.getOrganizationKeyId().equals(o.get("organizationKeyId")))
				.containsExactly(Map.of("organizationKeyId", interested.getOrganizationKeyId(), "organizationName",
						interested.getOrganizationName(), "organizationType", "Merchant", "email",
						interested.getPrimaryEmailId(), "daysAgo", "Today"));
	}

	@Test
	void platformDashboardWithoutStatesAndBadTimeFrames() {
		Shop shop = shop();
		PlatformUser platform = platformAdmin();
		// Without states the dashboard covers the whole shared database, so only relations that
		// hold whatever else is stored are checked.
		Map<String, Object> all = map(platform, "/api/admin-dashboard");
		assertThat(((Number) all.get("totalActiveOrganization")).longValue()).isPositive();
		assertThat(((Number) all.get("totalActiveUsers")).longValue()).isEqualTo(userRepository.countActiveUsers());
		// "six month" is an accepted time frame; at most five organizations are returned.
		assertThat(rows(platform, "/api/admin-dashboard/top-organizations?timeFrame=six month"))
				.hasSizeLessThanOrEqualTo(5);
		// Time frames and time filters outside the accepted words are refused with these messages
		// in the error body.
		assertThat(map(platform, "/api/admin-dashboard/top-organizations?timeFrame=day").toString())
				.contains("Invalid time frame specified: day");
		assertThat(map(platform, "/api/admin-dashboard/payment-methods?timeFilter=day").toString())
				.contains("Invalid time filter.");
		assertThat(shop.payment().getTransactionId()).isNotNull();
	}

	/**
	 * Saves an OrderPayment, the row the business-dashboard sums draw on; its date goes through
	 * the default zone like order dates.
	 */
	OrderPayment orderPayment(Order order, String amount, LocalDateTime at) {
		OrderPayment payment = new OrderPayment();
		payment.setOrder(order);
		payment.setPaymentAmount(new BigDecimal(amount));
		payment.setPaymentDate(Date.from(at.atZone(ZoneId.systemDefault()).toInstant()));
		return orderPaymentRepository.save(payment);
	}

	/**
	 * Parses through the value's text, so an Integer, a Double or a numeric string compares as a
	 * double, for example "250.00" as 250.0; a null value fails with NullPointerException.
	 */
	static double number(Object value) {
		return new BigDecimal(value.toString()).doubleValue();
	}

	@Test
	@SuppressWarnings("unchecked")
	void businessFigures() {
		PlatformUser platform = platformAdmin();
		// Consumer counts are read before shop() creates its customer, so the later figures can be
		// compared as this baseline plus the users added here.
		Map<String, String> consumers = get(platform, "/api/dashboard-business/consumers", Map.class);
		Shop shop = shop();
		// Midnight on the first day of the current month, the anchor for the month windows below.
		LocalDateTime thisMonth = LocalDate.now().withDayOfMonth(1).atStartOfDay();
		// The totals are read after shop(), which saves no OrderPayment rows, so these baselines
		// exclude only the payments added next.
		double total = number(get(platform, "/api/dashboard-business/total", String.class));
		double lastMonth = number(get(platform, "/api/dashboard-business/by-month?current=" + thisMonth.minusMonths(1), String.class));

		// 100 two months back, 120 last month and 30 today: the lifetime total rises by 250 and
		// last month by 120.
		orderPayment(shop.completed(), "100.00", thisMonth.minusMonths(2).plusDays(5));
		orderPayment(shop.completed(), "120.00", thisMonth.minusMonths(1).plusDays(5));
		orderPayment(shop.pending(), "30.00", LocalDateTime.now());
		User shopper = customer();
		ShoppingCart cart = new ShoppingCart();
		cart.setUser(shopper);
		cart.setStore(shop.store());
		cartRepository.save(cart);
		String base = "/api/dashboard-business";
		String org = base + "/organization/" + shop.organization().getOrganizationKeyId();

		assertThat(number(get(platform, base + "/total", String.class))).isEqualTo(total + 250);
		assertThat(number(get(platform, base + "/by-month?current=" + thisMonth.minusMonths(1), String.class)))
				.isEqualTo(lastMonth + 120);
		Map<String, Object> report = map(platform, base + "/report");
		assertThat(number(report.get("Total"))).isEqualTo(total + 250);
		// The first monthAnalytic entry is the current month with key 1, named by the first three
		// letters of Month.toString(), for example "MAR".
		assertThat((List<Map<String, Object>>) report.get("monthAnalytic")).hasSizeBetween(3, 12).first()
				.satisfies(m -> assertThat(m).containsEntry("key", 1).containsEntry("month",
						LocalDate.now().getMonth().toString().substring(0, 3)));
		// The growth-percentage text is cut, not rounded, to two decimals before comparing, for
		// example "12.3456" becomes "12.34".
		assertThat(report.get("GrowthPercentage").toString())
				.isEqualTo(get(platform, base + "/growth-percentage", String.class).replaceAll("(\\.\\d\\d)\\d*$", "$1"));
		Map<String, String> after = get(platform, base + "/consumers", Map.class);
		// TotalConsumer rises by 2, the shop's customer and the cart shopper; OrderedConsumer
		// rises by 1, since only the shop's customer has orders.
		assertThat(number(after.get("TotalConsumer"))).isEqualTo(number(consumers.get("TotalConsumer")) + 2);
		assertThat(number(after.get("OrderedConsumer"))).isEqualTo(number(consumers.get("OrderedConsumer")) + 1);

		assertThat(rows(platform, base + "/organization-sales"))
				.filteredOn(o -> shop.organization().getOrganizationName().equals(o.get("organizationName")))
				.singleElement().satisfies(o -> {
					assertThat(number(o.get("lifeTime"))).isEqualTo(250);
					assertThat(number(o.get("lastMonth"))).isEqualTo(120);
					// Growth compares last month with the month before: (120 − 100) / 100 × 100 =
					// 20.
					assertThat(number(o.get("growth"))).isEqualTo(20);
				});
		assertThat(rows(platform, org + "/store-sales")).singleElement().satisfies(s -> {
			assertThat(s).containsEntry("storeDisplayName", shop.store().getStoreDisplayName());
			// The store's totalSales is expected to be 120, equal to its last-month sales, while
			// growth is again 20.
			assertThat(number(s.get("totalSales"))).isEqualTo(120);
			assertThat(number(s.get("lastMonthSales"))).isEqualTo(120);
			assertThat(number(s.get("growth"))).isEqualTo(20);
		});
		assertThat(number(get(platform, org + "/growth?startDate=" + thisMonth.minusMonths(1) + "&endDate=" + thisMonth,
				String.class))).isEqualTo(20);
		// Each count is 1, so each is 50.0 percent of the two counted users.
		assertThat(map(platform, org + "/user-stats")).isEqualTo(Map.of("shoppingCartUsers", 1, "activeUsers", 1,
				"shoppingCartUsersPercentage", 50.0, "activeUsersPercentage", 50.0));
	}

	@Test
	void growthWithoutAnEarlierMonthIsZero() {
		Shop shop = shop();
		PlatformUser platform = platformAdmin();
		LocalDateTime thisMonth = LocalDate.now().withDayOfMonth(1).atStartOfDay();
		String window = "?startDate=" + thisMonth.minusMonths(1) + "&endDate=" + thisMonth;
		// Only last month has a payment; with nothing in the month before, growth is expected to
		// be 0 and not a division error.
		orderPayment(shop.completed(), "120.00", thisMonth.minusMonths(1).plusDays(5));
		String org = "/api/dashboard-business/organization/" + shop.organization().getOrganizationKeyId();
		assertThat(number(get(platform, org + "/growth" + window, String.class))).isZero();
		// A window in the year 1000 holds no payments in either month, so platform-wide growth is
		// 0.
		assertThat(number(get(platform, "/api/dashboard-business/growth?startDate=1000-01-02T00:00:00&endDate=1000-02-01T00:00:00",
				String.class))).isZero();
		// an earlier month summing to 0.00 gives no percentage either
		orderPayment(shop.completed(), "0.00", LocalDateTime.of(1001, 1, 15, 0, 0));
		// Both months of 1001 sum to 0.00, and the reply is expected to be exactly the text "0".
		orderPayment(shop.completed(), "0.00", LocalDateTime.of(1001, 2, 15, 0, 0));
		assertThat(get(platform, "/api/dashboard-business/growth?startDate=1001-02-01T00:00:00&endDate=1001-03-01T00:00:00",
				String.class)).isEqualTo("0");
		// no earlier month: the store's growth is 0; an organization without customers has empty user stats
		assertThat(rows(platform, org + "/store-sales")).singleElement()
				.satisfies(s -> assertThat(number(s.get("growth"))).isZero());
		// A newly made merchant organization has no customers or carts, so both counts are 0.
		assertThat(map(platform, "/api/dashboard-business/organization/" + organization(MERCHANT).getOrganizationKeyId()
				+ "/user-stats")).containsEntry("shoppingCartUsers", 0).containsEntry("activeUsers", 0);
	}
}
