/*
 * Takes a customer's cart through coupon listing, coupon application, billing and payment, using
 * the shop, customer and filled cart built by the base class helpers. Each test reads the cart and
 * payment rows back from their repositories to check what the endpoints stored. The tests share
 * one worked bill: 239.00 before the 20.00 coupon and 219.00 after it.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.OrganizationStoreCoupons;
import com.dorvenex.api.entity.PaymentTransaction;
import com.dorvenex.api.entity.ShoppingCart;
import com.dorvenex.api.repo.PaymentTransactionRepo;
import com.dorvenex.api.repo.ShoppingCartRepository;

class PaymentAndCouponTest extends StoreTestBase {

	@Autowired
	ShoppingCartRepository cartRepository;
	@Autowired
	PaymentTransactionRepo paymentTransactionRepo;

	@Test
	void storeCouponsForACartAndOneRefusedByItsBillRange() {
		Shop shop = newShop();
		Customer customer = newCustomer();
		Integer cartKeyId = filledCart(shop, customer);
		// A second coupon for the same store and product, built with other amounts. The listing
		// marks it unusable for this cart, and applying it is refused.
		OrganizationStoreCoupons bigBills = coupon(shop.organization(), shop.store(), shop.milk(), "500.00", "5000",
				"10000");

		// For each coupon the listing reports whether it can be used on this cart (coupon) and
		// whether it is already on the cart (applied); nothing has been applied yet.
		List<Map<String, Object>> coupons = call(HttpMethod.GET,
				"/api/store/" + shop.storeKeyId() + "/" + cartKeyId + "/coupons", null, bearer(customer.token()),
				List.class).getBody();
		assertThat(coupons).extracting(c -> c.get("couponKeyId"), c -> c.get("coupon"), c -> c.get("applied"))
				.containsExactlyInAnyOrder(
						tuple(shop.coupon().getCouponKeyId().intValue(), true, false),
						tuple(bigBills.getCouponKeyId().intValue(), false, false));

		assertThat(applyCoupon(cartKeyId, bigBills.getCouponKeyId(), customer)).containsEntry("status", 0)
				.containsEntry("message", "Coupon cannot be applied.");
		// The refused coupon leaves the cart's coupon amount at zero.
		assertThat(cartRepository.findById(cartKeyId).orElseThrow().getCouponAmount()).isEqualByComparingTo("0");

		assertThat(applyCoupon(cartKeyId, shop.coupon().getCouponKeyId(), customer)).containsEntry("status", 1)
				.containsEntry("message", "Coupon applied successfully");
		// The shop's own coupon puts 20.00 on the cart, the same offer the bill later shows.
		assertThat(cartRepository.findById(cartKeyId).orElseThrow().getCouponAmount()).isEqualByComparingTo("20.00");
	}

	@Test
	void billAndPaymentOfACartWithACoupon() {
		Shop shop = newShop();
		Customer customer = newCustomer();
		Integer cartKeyId = filledCart(shop, customer);
		applyCoupon(cartKeyId, shop.coupon().getCouponKeyId(), customer);

		Map<String, Object> bill = call(HttpMethod.GET, "/api/stores/" + cartKeyId + "/shopping-cart-bill", null,
				bearer(customer.token()), Map.class).getBody();
		// 239 less the 20 coupon leaves 219 to pay. The taxable amount and the two taxes, 224.64 +
		// 7.18 + 7.18, add back to the full 239.00 bill.
		assertThat(bill).containsEntry("bill", 239.0).containsEntry("taxableAmount", 224.64)
				.containsEntry("tax1DisplayName", "SGST").containsEntry("tax1Value", 7.18)
				.containsEntry("tax2DisplayName", "CGST").containsEntry("tax2Value", 7.18)
				.containsEntry("isCouponApplied", true).containsEntry("couponName", shop.coupon().getCouponName())
				.containsEntry("couponOffer", 20.0).containsEntry("payAmount", 219.0);

		// Payment stores a transaction linked from the cart, so the cart is reloaded to reach it.
		Map<String, Object> paid = call(HttpMethod.POST, "/api/payment/" + cartKeyId, Map.of("paymentType", "UPI"),
				bearer(customer.token()), Map.class).getBody();
		assertThat(paid).containsEntry("status", 1).containsEntry("message", "Payment Successfull")
				.containsEntry("cartKeyId", cartKeyId).containsEntry("paymentType", "UPI");
		ShoppingCart cart = cartRepository.findById(cartKeyId).orElseThrow();
		PaymentTransaction payment = paymentTransactionRepo.findById(cart.getPaymentTransaction().getTransactionId())
				.orElseThrow();
		// The amount charged is the payable 219.00, not the 239.00 bill.
		assertThat(payment.getAmount()).isEqualByComparingTo("219.00");
		assertThat(payment.getMethodType()).isEqualTo("UPI");
		assertThat(payment.getStatus()).isEqualTo((short) 1);
		// The generated payment id is checked only for its length, 13 characters.
		assertThat(payment.getPaymentId()).hasSize(13);
		assertThat(payment.getUser().getUserKeyId()).isEqualTo(customer.userKeyId());
		assertThat(payment.getOrganization().getOrganizationKeyId())
				.isEqualTo(shop.organization().getOrganizationKeyId());
	}

	@Test
	void aCouponDisabledAfterItWasAppliedTakesNothingOffThePayment() {
		Shop shop = newShop();
		Customer customer = newCustomer();
		Integer cartKeyId = filledCart(shop, customer);
		applyCoupon(cartKeyId, shop.coupon().getCouponKeyId(), customer);
		// The coupon is disabled straight through the repository after it was applied, so the cart
		// still carries it.
		shop.coupon().setCouponStatus((short) 0);
		couponsRepository.save(shop.coupon());

		call(HttpMethod.POST, "/api/payment/" + cartKeyId, Map.of("paymentType", "UPI"), bearer(customer.token()), Map.class);
		ShoppingCart cart = cartRepository.findById(cartKeyId).orElseThrow();
		// Payment charges the full 239.00, so the coupon's status counts at payment time and not
		// only when it was applied.
		assertThat(paymentTransactionRepo.findById(cart.getPaymentTransaction().getTransactionId()).orElseThrow()
				.getAmount()).isEqualByComparingTo("239.00");
	}

	private Map<String, Object> applyCoupon(Integer cartKeyId, Long couponKeyId, Customer customer) {
		// Applies a coupon and returns the JSON reply; status 1 means applied and 0 means refused.
		return call(HttpMethod.POST, "/api/store/" + cartKeyId + "/coupons/" + couponKeyId, null,
				bearer(customer.token()), Map.class).getBody();
	}
}
