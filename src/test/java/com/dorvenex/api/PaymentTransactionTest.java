/*
 * Writes payments straight through the repositories, for a merchant's two stores and for a store
 * of another organization, then reads them back through the organization's endpoints (paging,
 * filters, Excel, weekly graph) and through the platform's admin endpoints. Each payment gets a
 * fixed amount, a status and a time relative to now, so the expected result of every filter can be
 * worked out by hand. get and excel wrap the HTTP calls, and column pulls one field out of every
 * row of a page.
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

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.PaymentTransaction;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.PaymentTransactionRepo;
import com.dorvenex.api.repo.UserRepository;

/** Payment transactions in the portal: an organization's and the platform's lists, their Excel exports, the weekly graph. */
class PaymentTransactionTest extends PortalTestBase {

	/**
	 * The list, excel, graph and admin routes all share this base path.
	 */
	static final String PAYMENTS = "/api/payment-transactions";

	@Autowired
	OrganizationStoreRepository storeRepository;
	@Autowired
	PaymentTransactionRepo paymentRepository;
	@Autowired
	UserRepository userRepository;

	/**
	 * Each store gets status 1 and a unique name, so the storeUniqueName column tells the stores
	 * apart.
	 */
	OrganizationStore store(Organization organization) {
		OrganizationStore store = new OrganizationStore();
		store.setOrganization(organization);
		store.setStoreUniqueName(unique("pay-"));
		store.setStatus((short) 1);
		return storeRepository.save(store);
	}

	/** A payment of this customer at this store; its payment id is unique. */
	String payment(OrganizationStore store, User customer, String amount, int status, LocalDateTime at) {
		// The organization is taken from the store, so a payment at another organization's store
		// belongs to that organization; transactionDate and createdAt are set to the same instant.
		PaymentTransaction payment = new PaymentTransaction();
		payment.setStore(store);
		payment.setOrganization(store.getOrganization());
		payment.setUser(customer);
		payment.setMethodType("UPI");
		payment.setAmount(new BigDecimal(amount));
		payment.setStatus((short) status);
		payment.setPaymentId(unique("pay_"));
		payment.setTransactionDate(at);
		payment.setCreatedAt(at);
		return paymentRepository.save(payment).getPaymentId();
	}

	Map<String, Object> get(String token, String path) {
		return call(HttpMethod.GET, PAYMENTS + path, null, bearer(token), Map.class).getBody();
	}

	List<List<String>> excel(String token, String path) throws Exception {
		// OrganizationStoreTest.rows turns the Excel bytes into rows of cell strings, header row
		// first.
		return OrganizationStoreTest.rows(call(HttpMethod.GET, PAYMENTS + path, null, bearer(token), byte[].class).getBody());
	}

	@SuppressWarnings("unchecked")
	static List<Object> column(Map<String, Object> page, String key) {
		// A page with no data key, such as an error answer, makes this throw NullPointerException
		// instead of returning an empty list.
		return ((List<Map<String, Object>>) page.get("data")).stream().map(row -> row.get(key)).toList();
	}

	@SuppressWarnings("unchecked")
	@Test
	void transactionsAreListedExportedAndGraphed() throws Exception {
		PlatformUser admin = merchantAdmin();
		Organization shop = admin.getOrganization();
		OrganizationStore main = store(shop), branch = store(shop);
		User customer = new User();
		customer.setMobileNumber(newMobileNumber());
		customer = userRepository.save(customer);
		// Nanoseconds are cleared so the stored time and now.toString() agree in the Excel check.
		LocalDateTime now = LocalDateTime.now().withNano(0);
		String big = payment(main, customer, "1234567.50", 1, now);
		String yesterday = payment(branch, customer, "80", 1, now.minusDays(1));
		// Status 9 is the payment that the Failed filter returns and that the default list leaves
		// out.
		String failed = payment(main, customer, "10", 9, now.minusMinutes(1));
		String lastWeek = payment(main, customer, "20", 1, now.minusDays(8));
		String older = payment(main, customer, "30", 1, now.minusDays(9));
		// This payment is at another organization's store, so only the admin endpoints can see it.
		String elsewhere = payment(store(organization(MERCHANT)), customer, "40", 1, now);
		String token = portalToken(admin);

		// The default list holds the four status-1 payments of this organization, newest first:
		// big, yesterday, lastWeek, older. Four rows at size 3 make 2 pages.
		Map<String, Object> page = get(token, "?size=3");
		assertThat(page).containsEntry("totalElements", 4).containsEntry("totalPages", 2);
		assertThat(column(page, "paymentId")).containsExactly(big, yesterday, lastWeek);
		// Page 2 holds the fourth payment, so page numbers start at 1.
		assertThat(column(get(token, "?page=2&size=3"), "paymentId")).containsExactly(older);
		// Amounts carry the rupee sign and thousands separators and drop the trailing zero:
		// 1234567.50 becomes "₹ 1,234,567.5".
		assertThat(column(page, "amount")).containsExactly("₹ 1,234,567.5", "₹ 80", "₹ 20");
		assertThat(column(page, "status")).containsOnly("Completed");
		assertThat(column(get(token, "?storeId=" + branch.getStoreKeyId()), "paymentId")).containsExactly(yesterday);
		assertThat(column(get(token, "?filter=Failed"), "paymentId")).containsExactly(failed);
		// Only big remains from today, because the failed payment is also from today but is left
		// out of the default list.
		assertThat(column(get(token, "?fromDate=" + LocalDate.now()), "paymentId")).containsExactly(big);
		// The cutoff eight days back keeps lastWeek and older, both at the main store.
		assertThat(column(get(token, "?toDate=" + LocalDate.now().minusDays(8)), "storeUniqueName")).hasSize(2)
				.containsOnly(main.getStoreUniqueName());
		// Leaving out the first two digits of the mobile number still matches all four, so the
		// search matches part of the number.
		assertThat(column(get(token, "?search=" + customer.getMobileNumber().substring(2)), "paymentId")).hasSize(4);

		// The main store's sheet is the header plus big, lastWeek and older; the failed payment is
		// left out, which makes 4 rows.
		List<List<String>> sheet = excel(token, "/excel?storeId=" + main.getStoreKeyId());
		assertThat(sheet).hasSize(4);
		assertThat(sheet.get(0)).containsExactly("Transaction Date", "Transaction Ref", "Payment Type", "Store",
				"Organization", "Amount", "Consumer", "Status");
		assertThat(sheet).contains(List.of(now.toString(), big, "UPI", main.getStoreUniqueName(), shop.getDisplayName(),
				"₹ 1,234,567.5", customer.getMobileNumber(), "Completed"));

		// The last seven days hold big and failed from today plus yesterday's payment: total 3,
		// Completed 2, Failed 1. The payments from 8 and 9 days back give a previous count of 2,
		// so the total rises 50% and Completed 0%, while Failed goes from 0 to 1 and shows
		// +100.00%.
		Map<String, Object> graph = get(token, "/graph");
		List<Map<String, Object>> series = (List<Map<String, Object>>) graph.get("graphSeriesList");
		assertThat(series).extracting(s -> s.get("name"), s -> s.get("value"), s -> s.get("percentage")).containsExactly(
				tuple("Total transaction", 3, "+50.00%"),
				tuple("Completed", 2, "+0.00%"),
				tuple("Pending", 0, "0.00%"),
				tuple("Failed", 1, "+100.00%"),
				tuple("Refund", 0, "0.00%"));
		// Daily counts run oldest first: 1 yesterday and 2 today.
		assertThat((List<Integer>) series.get(0).get("data")).containsExactly(0, 0, 0, 0, 0, 1, 2);
		assertThat((List<Integer>) series.get(0).get("yAxis")).containsExactly(0, 5, 10, 15, 20, 25, 30);

		Organization platform = organization(DORVENEX);
		// A user of the platform organization with the Administrator role reaches the /admin
		// routes.
		String staff = portalToken(platformUser(platform, unique("staff-") + "@dorvenex.example", role(platform, "Administrator")));
		assertThat(column(get(staff, "/admin?orgId=" + shop.getOrganizationKeyId()), "paymentId"))
				.containsExactly(big, yesterday, lastWeek, older);
		// A size of 100 leaves room for other tests' payments from today; the other organization's
		// payment appears here, while yesterday's is cut off by the date.
		assertThat(column(get(staff, "/admin?size=100&fromDate=" + LocalDate.now()), "paymentId")).contains(big, elsewhere)
				.doesNotContain(yesterday);
		List<List<String>> all = excel(staff, "/admin/excel?orgId=" + shop.getOrganizationKeyId());
		// Filtered to the shop, the admin sheet is the header plus its four completed payments,
		// without the other organization's payment.
		assertThat(all).hasSize(5).extracting(row -> row.get(1)).contains(big, lastWeek).doesNotContain(elsewhere);
		// An organization id of 0 answers with status 0 in the body instead of a page.
		assertThat(get(staff, "/admin?orgId=0")).containsEntry("status", 0);
	}
}
