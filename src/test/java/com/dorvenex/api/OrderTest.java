/*
 * Drives checkout end to end: fill a cart, optionally apply the coupon, pay by UPI, create the
 * order, then read its lines, the order list, the bill and the invoice PDF. applyCoupon, pay and
 * order wrap those endpoints, and the tests always call them in that order. Each test checks the
 * JSON replies against the order, cart, payment and invoice rows. The fixture shop's milk sells at
 * 90 with tax added on top, and its butter sells at 50 with tax included. Other tests cover a
 * repeated order, concurrent orders, and access by the wrong customer.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.Invoice;
import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.ShoppingCart;
import com.dorvenex.api.repo.InvoiceRepository;
import com.dorvenex.api.repo.OrderRepository;
import com.dorvenex.api.repo.PaymentTransactionRepo;
import com.dorvenex.api.repo.ShoppingCartRepository;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

class OrderTest extends StoreTestBase {

	@Autowired
	OrderRepository orderRepository;
	@Autowired
	ShoppingCartRepository cartRepository;
	@Autowired
	PaymentTransactionRepo paymentTransactionRepo;
	@Autowired
	InvoiceRepository invoiceRepository;

	@Test
	void createUpdateInfoListAndBillOfAnOrder() {
		Shop shop = newShop();
		Customer customer = newCustomer();
		// Worked totals: milk 2 × 90 = 180 plus 4.50 + 4.50 tax is 189, and butter is 50 (44.64 +
		// 2.68 + 2.68), for a bill of 239 that the 20.00 coupon reduces to 219.
		Integer cartKeyId = filledCart(shop, customer);
		applyCoupon(cartKeyId, shop, customer);
		pay(cartKeyId, customer);

		Map<String, Object> created = call(HttpMethod.POST,
				"/api/user/" + customer.userKeyId() + "/" + cartKeyId + "/orders/create-order", null,
				bearer(customer.token()), Map.class).getBody();
		// After the order the reply gives cartKeyId 0, and the cart row below is closed with
		// status 0 and a completion time.
		assertThat(created).containsEntry("status", 1).containsEntry("message", "success").containsEntry("cartKeyId", 0);
		String orderNo = (String) created.get("orderNo");
		// The order number is the current year, a slash and at least four digits.
		assertThat(orderNo).matches(Calendar.getInstance().get(Calendar.YEAR) + "/\\d{4,}");
		Order order = orderRepository.findByOrderNo(orderNo).orElseThrow();
		assertThat(order.getTotalAmount()).isEqualByComparingTo("219.00");
		assertThat(order.getCouponAmount()).isEqualByComparingTo("20.00");
		// A newly created order has status 30.
		assertThat(order.getStatus()).isEqualTo((short) 30);
		ShoppingCart cart = cartRepository.findById(cartKeyId).orElseThrow();
		assertThat(cart.getStatus()).isEqualTo((short) 0);
		assertThat(cart.getCartCompletedOn()).isNotNull();
		// The payment found through the order is the same transaction that the cart was paid with.
		assertThat(paymentTransactionRepo.findByOrder(order).getTransactionId())
				.isEqualTo(cart.getPaymentTransaction().getTransactionId());
		// the platform finds the payment by the order number, and the order's payment counts in the organization's sales
		String staff = shippedAdminToken();
		assertThat(PaymentTransactionTest.column(call(HttpMethod.GET, "/api/payment-transactions/admin?orgId="
				+ shop.organization().getOrganizationKeyId() + "&search=" + orderNo, null, bearer(staff), Map.class)
				.getBody(), "paymentId")).containsExactly(paymentTransactionRepo.findByOrder(order).getPaymentId());
		List<Map<String, Object>> sales = call(HttpMethod.GET, "/api/dashboard-business/organization-sales", null,
				bearer(staff), List.class).getBody();
		// The new organization's only paid order makes its lifetime sales equal the amount paid,
		// 219.
		assertThat(sales).filteredOn(o -> shop.organization().getOrganizationName().equals(o.get("organizationName")))
				.singleElement().satisfies(o -> assertThat(o.get("lifeTime")).isEqualTo(219.0));

		String orders = "/api/user/" + customer.userKeyId() + "/orders/";
		// The update replies in plain text, and the stored row gets the new status and a modified
		// time.
		assertThat(call(HttpMethod.PUT, orders + order.getOrderKeyId() + "/update-order",
				Map.of("status", 40, "modifiedBy", customer.userKeyId()), bearer(customer.token()), String.class)
				.getBody()).isEqualTo("Order updated successfully");
		Order updated = orderRepository.findById(order.getOrderKeyId()).orElseThrow();
		assertThat(updated.getStatus()).isEqualTo((short) 40);
		assertThat(updated.getModifiedOn()).isNotNull();

		List<Map<String, Object>> lines = call(HttpMethod.GET, orders + order.getOrderKeyId() + "/get-order-info", null,
				bearer(customer.token()), List.class).getBody();
		// Line totals are before tax: milk 2 × 90 = 180 against an actual price of 100, and butter
		// 1 × 50.
		assertThat(lines).extracting(l -> l.get("productKeyId"), l -> l.get("quantity"), l -> l.get("actualPrice"),
				l -> l.get("sellingPrice"), l -> l.get("totalAmount")).containsExactlyInAnyOrder(
						tuple(shop.milk().getProductId().intValue(), 2, 100.0, 90.0, 180.0),
						tuple(shop.butter().getProductId().intValue(), 1, 50.0, 50.0, 50.0));
		// Order, store, category, payment and coupon fields are repeated on each line, so the
		// first line is enough to check them.
		assertThat(lines.get(0)).containsEntry("orderNo", orderNo).containsEntry("storeName",
				shop.store().getStoreDisplayName()).containsEntry("category1",
						shop.milk().getCategories().get(0).getName()).containsEntry("displayNameCategory1", "Type")
				.containsEntry("paymentType", "UPI").containsEntry("couponName", shop.coupon().getCouponName())
				.containsEntry("couponOffAmount", 20.0).containsEntry("couponOffer", 20.0);

		List<Map<String, Object>> list = call(HttpMethod.GET, orders + "get-all-order-list", null,
				bearer(customer.token()), List.class).getBody();
		assertThat(list).hasSize(1);
		assertThat(list.get(0)).containsEntry("orderId", order.getOrderKeyId().intValue())
				.containsEntry("orderNumber", orderNo).containsEntry("itemCount", 2).containsEntry("totalAmount", 219.0)
				.containsEntry("storeLocation", "Pune, Maharashtra.").containsEntry("place", "Pune")
				.containsEntry("status", 40).containsEntry("paymentType", "UPI").containsEntry("couponOffer", 20.0);

		Map<String, Object> bill = call(HttpMethod.GET, orders + order.getOrderKeyId() + "/get-order-bill", null,
				bearer(customer.token()), Map.class).getBody();
		// 224.64 taxable (180 + 44.64) plus SGST 7.18 and CGST 7.18 (4.50 + 2.68 each) gives a
		// bill of 239, and the 20 coupon leaves 219 to pay.
		assertThat(bill).containsEntry("bill", 239.0).containsEntry("taxableAmount", 224.64)
				.containsEntry("tax1DisplayName", "SGST").containsEntry("tax1Value", 7.18)
				.containsEntry("tax2DisplayName", "CGST").containsEntry("tax2Value", 7.18)
				.containsEntry("isCouponApplied", true).containsEntry("couponName", shop.coupon().getCouponName())
				.containsEntry("couponOffer", 20.0).containsEntry("paymentType", "UPI").containsEntry("payAmount", 219.0);
	}

	@Test
	void anOutOfStockLineStaysOutOfTheOrderAndNoCouponBillsTheFullAmount() {
		Shop shop = newShop();
		Customer customer = newCustomer();
		Integer cartKeyId = filledCart(shop, customer);
		// Butter is switched off and the cart is recalculated before payment; the recalculate
		// reply is ignored, since the call is only made for its effect on the cart.
		shop.butter().setStatus((short) 0);
		productsRepository.save(shop.butter());
		call(HttpMethod.PUT, "/api/store/" + shop.storeKeyId() + "/" + customer.userKeyId()
				+ "/shopping-cart/recalculate", null, bearer(customer.token()), Map.class);
		pay(cartKeyId, customer);
		Order order = order(cartKeyId, customer);
		// Only milk is left: 180 + 4.50 + 4.50 = 189, with no coupon, so couponName is null and
		// couponOffer is 0.0.
		assertThat(order.getTotalAmount()).isEqualByComparingTo("189.00");

		String orders = "/api/user/" + customer.userKeyId() + "/orders/" + order.getOrderKeyId();
		assertThat(call(HttpMethod.GET, orders + "/get-order-info", null, bearer(customer.token()), List.class)
				.getBody()).extracting(l -> ((Map) l).get("productKeyId"))
				.containsExactly(shop.milk().getProductId().intValue());
		assertThat(call(HttpMethod.GET, orders + "/get-order-bill", null, bearer(customer.token()), Map.class)
				.getBody()).containsEntry("bill", 189.0).containsEntry("taxableAmount", 180.0)
				.containsEntry("tax1Value", 4.5).containsEntry("isCouponApplied", false)
				.containsEntry("couponName", null).containsEntry("couponOffer", 0.0).containsEntry("payAmount", 189.0);
	}

	@Test
	void aSecondOrderTakesTheNextNumberAndListsFirst() {
		Shop shop = newShop();
		Customer customer = newCustomer();
		Integer firstCart = filledCart(shop, customer);
		pay(firstCart, customer);
		Order first = order(firstCart, customer);
		// the same cart makes no second order
		assertThat(call(HttpMethod.POST, "/api/user/" + customer.userKeyId() + "/" + firstCart + "/orders/create-order",
				null, bearer(customer.token()), Map.class).getBody()).containsEntry("status", 0)
				.containsEntry("message", "Shopping cart already completed");
		// A second, fresh cart is filled for the same customer because the first one is closed
		// once its order exists.
		Integer secondCart = filledCart(shop, customer);
		pay(secondCart, customer);
		Order second = order(secondCart, customer);

		assertThat(secondCart).isNotEqualTo(firstCart);
		// substring(5) skips the four-digit year and the slash, leaving the sequence, which must
		// rise by exactly one.
		assertThat(Integer.parseInt(second.getOrderNo().substring(5)))
				.isEqualTo(Integer.parseInt(first.getOrderNo().substring(5)) + 1);
		// The order list puts the newest order first.
		assertThat(call(HttpMethod.GET, "/api/user/" + customer.userKeyId() + "/orders/get-all-order-list", null,
				bearer(customer.token()), List.class).getBody()).extracting(o -> ((Map) o).get("orderNumber"))
				.containsExactly(second.getOrderNo(), first.getOrderNo());
	}

	@Test
	void ordersCreatedAtOnceTakeDistinctNumbers() throws Exception {
		Shop shop = newShop();
		List<Callable<String>> orders = new ArrayList<>();
		// Each of the eight customers gets a filled, paid cart one after another; only the
		// order-creation calls are gathered to run together.
		for (int i = 0; i < 8; i++) {
			Customer customer = newCustomer();
			Integer cartKeyId = filledCart(shop, customer);
			pay(cartKeyId, customer);
			orders.add(() -> (String) call(HttpMethod.POST,
					"/api/user/" + customer.userKeyId() + "/" + cartKeyId + "/orders/create-order", null,
					bearer(customer.token()), Map.class).getBody().get("orderNo"));
		}
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<String> numbers = new ArrayList<>();
		// invokeAll waits for every call, and get() rethrows any failure, so a null or duplicate
		// number fails the assertion below.
		for (Future<String> number : pool.invokeAll(orders)) {
			numbers.add(number.get());
		}
		pool.shutdown();
		assertThat(numbers).doesNotContainNull().doesNotHaveDuplicates();
	}

	@Test
	void anotherCustomerCannotReachTheOrder() {
		Shop shop = newShop();
		Customer customer = newCustomer();
		Integer cartKeyId = filledCart(shop, customer);
		pay(cartKeyId, customer);
		Customer other = newCustomer();
		String denied = "Access denied: The provided credentials do not match the user associated with this token.";

		// Another customer's token on this customer's path is refused, and the cart stays open,
		// with no completion time.
		assertThat(call(HttpMethod.POST, "/api/user/" + customer.userKeyId() + "/" + cartKeyId
				+ "/orders/create-order", null, bearer(other.token()), Map.class).getBody())
				.containsEntry("status", 0).containsEntry("message", denied);
		assertThat(cartRepository.findById(cartKeyId).orElseThrow().getCartCompletedOn()).isNull();

		Order order = order(cartKeyId, customer);
		String mine = "/api/user/" + customer.userKeyId() + "/orders/" + order.getOrderKeyId();
		// On the other customer's own path the order simply doesn't exist for them: the bill says
		// not found, the info is empty and the update is refused.
		String theirs = "/api/user/" + other.userKeyId() + "/orders/" + order.getOrderKeyId();
		assertThat(call(HttpMethod.GET, mine + "/get-order-bill", null, bearer(other.token()), Map.class).getBody())
				.containsEntry("status", 0).containsEntry("message", denied);
		assertThat(call(HttpMethod.GET, theirs + "/get-order-bill", null, bearer(other.token()), Map.class).getBody())
				.containsEntry("status", 0).containsEntry("message", "order not found");
		assertThat(call(HttpMethod.GET, theirs + "/get-order-info", null, bearer(other.token()), List.class).getBody())
				.isEmpty();
		assertThat(call(HttpMethod.PUT, theirs + "/update-order", Map.of("status", 0), bearer(other.token()),
				Map.class).getBody()).containsEntry("status", 0)
				.containsEntry("message", "Unauthorized to update this order");
		// The refused update left the order at its creation status, 30.
		assertThat(orderRepository.findById(order.getOrderKeyId()).orElseThrow().getStatus()).isEqualTo((short) 30);
		assertThat(call(HttpMethod.GET, "/api/user/" + other.userKeyId() + "/orders/get-all-order-list", null,
				bearer(other.token()), List.class).getBody()).isEmpty();
	}

	@Test
	void invoicePdfOfAnOrderAndItsUrl() throws Exception {
		// The endpoint writes the PDF under this directory, which the test then reads back.
		Files.createDirectories(Path.of("/var/www/api.shop.example/images/invoice"));
		Shop shop = newShop();
		Customer customer = newCustomer();
		Integer cartKeyId = filledCart(shop, customer);
		applyCoupon(cartKeyId, shop, customer);
		pay(cartKeyId, customer);
		Order order = order(cartKeyId, customer);
		// Slashes in the order number become hyphens in the file name, while the invoice number
		// keeps them: "INV-YYYY/0007" is stored as the file "INV-YYYY-0007.pdf".
		String fileName = "INV-" + order.getOrderNo().replace("/", "-") + ".pdf";

		String generate = "/api/invoices/" + order.getOrderKeyId() + "/generate";
		Map<String, Object> generated = call(HttpMethod.POST, generate, null, bearer(customer.token()), Map.class)
				.getBody();
		assertThat(generated).containsEntry("url", "https://api.shop.example/images/invoice/" + fileName);
		Path pdf = Path.of("/var/www/api.shop.example/images/invoice/" + fileName);
		// A PDF file begins with the bytes "%PDF".
		assertThat(new String(Files.readAllBytes(pdf), 0, 4)).isEqualTo("%PDF");
		// the lines and totals of the order's bill: milk 180.00 + 4.50 + 4.50, butter 44.64 + 2.68 + 2.68, coupon 20.00
		assertThat(PdfTextExtractor.getTextFromPage(new PdfReader(pdf.toString()), 1)).contains(
				"Order: " + order.getOrderNo(), "INV-" + order.getOrderNo(), shop.store().getStoreDisplayName(),
				"Milk 90.00 2 4.5 4.5 9.0 189.00", "Butter 50.00 1 2.68 2.68 5.36 50.00", "Amount without tax: 224.64",
				"Net amount: 239.00", "Coupon: " + shop.coupon().getCouponName(), "Final amount: 219.00");
		Invoice invoice = invoiceRepository.findByOrder_OrderKeyId(order.getOrderKeyId()).orElseThrow();
		assertThat(invoice.getInvoiceNumber()).isEqualTo("INV-" + order.getOrderNo());
		// Generating again returns the same reply and still leaves exactly one invoice row for the
		// order.
		assertThat(call(HttpMethod.POST, generate, null, bearer(customer.token()), Map.class).getBody())
				.isEqualTo(generated);
		assertThat(invoiceRepository.findAll()).filteredOn(i -> i.getOrder().getOrderKeyId().equals(order.getOrderKeyId()))
				.hasSize(1);

		String retrieve = "/api/invoices/retrieve";
		Map<String, Object> byUrl = Map.of("invoiceUrl", generated.get("url"));
		// Looking up by invoiceId and by orderKeyId both return only the invoice URL; with neither
		// parameter given, or an unknown order, the reply is a message instead.
		assertThat(call(HttpMethod.GET, retrieve + "?invoiceId=" + invoice.getInvoiceId(), null,
				bearer(customer.token()), Map.class).getBody()).isEqualTo(byUrl);
		assertThat(call(HttpMethod.GET, retrieve + "?orderKeyId=" + order.getOrderKeyId(), null,
				bearer(customer.token()), Map.class).getBody()).isEqualTo(byUrl);
		assertThat(call(HttpMethod.GET, retrieve, null, bearer(customer.token()), Map.class).getBody())
				.containsEntry("message", "Either invoiceId or orderKeyId must be provided.");
		assertThat(call(HttpMethod.GET, retrieve + "?orderKeyId=-1", null, bearer(customer.token()), Map.class)
				.getBody()).containsEntry("message", "Invoice not found for order with orderKeyId: -1");
		assertThat(call(HttpMethod.POST, "/api/invoices/-1/generate", null, bearer(customer.token()), Map.class)
				.getBody()).containsEntry("status", 0).containsEntry("message", "Order not found with id: -1");
	}

	@Test
	void supportContact() {
		assertThat(call(HttpMethod.GET, "/api/support", null, bearer(newCustomer().token()), Map.class).getBody())
				.isEqualTo(Map.of("email", "info@support.example", "phone", "5550100123"));
	}

	/**
	 * The coupon reply is ignored; tests that use it check its effect through the order totals.
	 */
	void applyCoupon(Integer cartKeyId, Shop shop, Customer customer) {
		call(HttpMethod.POST, "/api/store/" + cartKeyId + "/coupons/" + shop.coupon().getCouponKeyId(), null,
				bearer(customer.token()), Map.class);
	}

	/**
	 * Pays by UPI, which is why the bills and lists report "UPI"; the reply is ignored.
	 */
	void pay(Integer cartKeyId, Customer customer) {
		call(HttpMethod.POST, "/api/payment/" + cartKeyId, Map.of("paymentType", "UPI"), bearer(customer.token()),
				Map.class);
	}

	/** Creates the order of a paid cart through the endpoint. */
	Order order(Integer cartKeyId, Customer customer) {
		// orElseThrow fails the test if the reply holds no order number or no order row matches
		// it.
		String orderNo = (String) call(HttpMethod.POST,
				"/api/user/" + customer.userKeyId() + "/" + cartKeyId + "/orders/create-order", null,
				bearer(customer.token()), Map.class).getBody().get("orderNo");
		return orderRepository.findByOrderNo(orderNo).orElseThrow();
	}
}
