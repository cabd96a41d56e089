/*
 * Drives the shopping cart endpoints over HTTP, then reads the saved cart lines from the
 * repository to check the prices and taxes the service worked out. Each test makes its own shop
 * and customer through the base class, so carts never share state between tests. Writes go to the
 * singular /api/store/... path and reads to the plural /api/stores/... path, all with the
 * customer's bearer token. The worked amounts assume milk lists at 100 with a 10 percent promotion
 * and 5 percent tax on top, and butter sells at 50 with 12 percent tax already included.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.OrganizationStoreEntity;
import com.dorvenex.api.entity.ShoppingCartProducts;
import com.dorvenex.api.repo.ShoppingCartProductsRepository;

class ShoppingCartTest extends StoreTestBase {

	/**
	 * Used to load a single cart line by cart and product after each API call, because the HTTP
	 * responses do not expose the tax split.
	 */
	@Autowired
	ShoppingCartProductsRepository cartProductsRepository;

	/**
	 * Runs one cart through its whole life: two adds, count, listing, per-line taxes, summary, a
	 * quantity update and a removal.
	 */
	@Test
	void addCountListSummaryUpdateAndRemove() {
		Shop shop = newShop();
		Customer customer = newCustomer();
		// Add, update, remove and recalculate live under this singular base path.
		String cartUrl = "/api/store/" + shop.storeKeyId() + "/" + customer.userKeyId() + "/shopping-cart";
		// Count, listing and summary are read from this plural base path.
		String viewUrl = "/api/stores/" + shop.storeKeyId() + "/" + customer.userKeyId() + "/shopping-cart";

		Map<String, Object> added = call(HttpMethod.POST, cartUrl + "/add-to-cart", line(shop.milk().getProductId(), 2),
				bearer(customer.token()), Map.class).getBody();
		assertThat(added).containsEntry("status", 1).containsEntry("message", "Successfully added to cart");
		// The first add creates the cart and returns its key; the butter added next must land in
		// that same cart, which the listing check on cartKeyId confirms.
		Integer cartKeyId = (Integer) added.get("cartKeyId");
		call(HttpMethod.POST, cartUrl + "/add-to-cart", line(shop.butter().getProductId(), 1), bearer(customer.token()),
				Map.class);

		// The count is of distinct lines, not units: 2 milk and 1 butter give 2.
		assertThat(call(HttpMethod.GET, viewUrl + "/count", null, bearer(customer.token()), Map.class).getBody())
				.containsEntry("count", 2);
		List<Map<String, Object>> lines = call(HttpMethod.GET, viewUrl, null, bearer(customer.token()), List.class)
				.getBody();
		assertThat(lines).hasSize(2);
		// The listing is expected in the order the lines were added, so milk comes first. Its 100
		// list price with the 10 percent promotion gives 90, and 2 × 90 = 180.
		assertThat(lines.get(0)).containsEntry("productKeyId", shop.milk().getProductId().intValue())
				.containsEntry("userAddedQty", 2).containsEntry("originalPrice", 100.0)
				.containsEntry("sellingPrice", 90.0).containsEntry("totalAmount", 180.0)
				.containsEntry("promotionKeyId", shop.promotion().getPromotionId()).containsEntry("cartKeyId", cartKeyId);
		// milk: 180.00 + 2.5% CGST + 2.5% SGST; butter: 50.00 with its 12% tax included
		ShoppingCartProducts milk = cartLine(cartKeyId, shop.milk().getProductId());
		// Milk tax is added on top: 2.5 percent of 180 is 4.5 for each of CGST and SGST, so 180 +
		// 9 = 189.
		assertThat(milk.getTaxableAmount()).isEqualByComparingTo("180.00");
		assertThat(milk.getCgstAmount()).isEqualTo(4.5);
		assertThat(milk.getTotalAmount()).isEqualByComparingTo("189.00");
		ShoppingCartProducts butter = cartLine(cartKeyId, shop.butter().getProductId());
		// Butter's price already includes tax: 50 / 1.12 = 44.64 taxable, and 6 percent of 44.64
		// rounds to 2.68 for each half.
		assertThat(butter.getTaxableAmount()).isEqualByComparingTo("44.64");
		assertThat(butter.getSgstAmount()).isEqualTo(2.68);
		assertThat(butter.getTotalAmount()).isEqualByComparingTo("50.00");
		// The summary is the sum of the line totals with tax: 189 + 50 = 239.
		assertThat(call(HttpMethod.GET, viewUrl + "-summary", null, bearer(customer.token()), Map.class).getBody())
				.containsEntry("totalCartValue", 239.0).containsEntry("itemCount", 2);

		// Update replaces the quantity rather than adding to it.
		assertThat(call(HttpMethod.PUT, cartUrl + "/update", line(shop.milk().getProductId(), 3),
				bearer(customer.token()), Map.class).getBody()).containsEntry("status", 1)
				.containsEntry("message", "Successfully updated in the cart");
		// 3 × 90 = 270, plus 5 percent tax, gives 283.50.
		assertThat(cartLine(cartKeyId, shop.milk().getProductId()).getTotalAmount()).isEqualByComparingTo("283.50");

		// The remove body names the product under "productId", not "productKeyId" as the add body
		// does.
		assertThat(call(HttpMethod.DELETE, cartUrl + "/remove",
				Map.of("product", Map.of("productId", shop.butter().getProductId())), bearer(customer.token()), Map.class)
				.getBody()).containsEntry("status", 1);
		// Only the updated milk line remains: 283.50 across 1 item.
		assertThat(call(HttpMethod.GET, viewUrl + "-summary", null, bearer(customer.token()), Map.class).getBody())
				.containsEntry("totalCartValue", 283.5).containsEntry("itemCount", 1);
	}

	/**
	 * Checks that recalculate reprices from the current store price, that an add larger than the
	 * stock is refused, and that a token cannot read another user's cart.
	 */
	@Test
	void recalculateFollowsTheStorePriceAndTheCartRefusesOverStockAndOtherUsers() {
		Shop shop = newShop();
		Customer customer = newCustomer();
		String cartUrl = "/api/store/" + shop.storeKeyId() + "/" + customer.userKeyId() + "/shopping-cart";
		Integer cartKeyId = (Integer) call(HttpMethod.POST, cartUrl + "/add-to-cart", line(shop.milk().getProductId(), 2),
				bearer(customer.token()), Map.class).getBody().get("cartKeyId");
		// an unchanged line after the changed milk keeps the change reported
		call(HttpMethod.POST, cartUrl + "/add-to-cart", line(shop.butter().getProductId(), 1), bearer(customer.token()), Map.class);

		Map<String, Object> unchanged = call(HttpMethod.PUT, cartUrl + "/recalculate", null, bearer(customer.token()),
				Map.class).getBody();
		// When no price, stock or promotion has changed, recalculate reports success with no
		// message.
		assertThat(unchanged).containsEntry("status", 1).containsEntry("message", null);

		OrganizationStoreEntity milkInStore = storeEntityRepository
				.findByStoreAndProducts(shop.storeKeyId(), shop.milk().getProductId()).orElseThrow();
		// Raises the store's milk price behind the cart's back, so the saved line goes stale.
		milkInStore.setSellingPrice(new BigDecimal("110.00"));
		storeEntityRepository.save(milkInStore);
		assertThat(call(HttpMethod.PUT, cartUrl + "/recalculate", null, bearer(customer.token()), Map.class).getBody())
				.containsEntry("status", 0).containsEntry("message",
						"Your cart quantity, value, or availability has changed, kindly review your cart!");
		ShoppingCartProducts milk = cartLine(cartKeyId, shop.milk().getProductId());
		// The new 110 price less the 10 percent promotion gives 99; 2 × 99 = 198, and with 5
		// percent tax that is 207.90.
		assertThat(milk.getActualSellingPrice()).isEqualByComparingTo("99.00");
		assertThat(milk.getTotalAmount()).isEqualByComparingTo("207.90");

		// Adding 6 more butter goes beyond what the shop holds, so the add is refused with status
		// 0.
		assertThat(call(HttpMethod.POST, cartUrl + "/add-to-cart", line(shop.butter().getProductId(), 6),
				bearer(customer.token()), Map.class).getBody()).containsEntry("status", 0)
				.containsEntry("message", "out of stock");
		// The path names the first customer, but the token belongs to a newly made customer.
		assertThat(call(HttpMethod.GET, "/api/stores/" + shop.storeKeyId() + "/" + customer.userKeyId()
				+ "/shopping-cart/count", null, bearer(newCustomer().token()), Map.class).getBody())
				.containsEntry("status", 0).containsEntry("message",
						"Access denied: The provided credentials do not match the user associated with this token.");
	}

	@Test
	void recalculateDropsAnEndedPromotionAndAnEmptiedStock() {
		Shop shop = newShop();
		Customer customer = newCustomer();
		String cartUrl = "/api/store/" + shop.storeKeyId() + "/" + customer.userKeyId() + "/shopping-cart";
		// filledCart, from the base class, fills the cart through the API and returns its key.
		Integer cartKeyId = filledCart(shop, customer);
		// Sets the promotion to have ended one second ago, so recalculate must drop it.
		shop.promotion().setValidTill(new Date(System.currentTimeMillis() - 1000));
		promotionRepository.save(shop.promotion());
		OrganizationStoreEntity butterInStore = storeEntityRepository
				.findByStoreAndProducts(shop.storeKeyId(), shop.butter().getProductId()).orElseThrow();
		// Empties the butter stock so recalculate marks that line as out of stock.
		butterInStore.setQuantity(0);
		storeEntityRepository.save(butterInStore);

		assertThat(call(HttpMethod.PUT, cartUrl + "/recalculate", null, bearer(customer.token()), Map.class).getBody())
				.containsEntry("status", 0);
		ShoppingCartProducts milk = cartLine(cartKeyId, shop.milk().getProductId());
		assertThat(milk.getPromotion()).isNull();
		// Without the promotion, milk is back at its 100 list price: 2 × 100 = 200, plus 5 percent
		// tax = 210.
		assertThat(milk.getTotalAmount()).isEqualByComparingTo("210.00");
		assertThat(cartLine(cartKeyId, shop.butter().getProductId()).isInStock()).isFalse();
		// The bill path carries the cart key, not a store key. The out-of-stock butter line is
		// left out, so the bill is the milk total alone.
		assertThat(call(HttpMethod.GET, "/api/stores/" + cartKeyId + "/shopping-cart-bill", null, bearer(customer.token()),
				Map.class).getBody()).containsEntry("bill", 210.0);
	}

	@Test
	void recalculateKeepsAnAmountPromotionAtANewPrice() {
		Shop shop = newShop();
		// Turns the promotion into a fixed 15 off instead of a percentage.
		shop.promotion().setPromotionPercentage(null);
		shop.promotion().setPromotionAmount(new BigDecimal("15.00"));
		promotionRepository.save(shop.promotion());
		Customer customer = newCustomer();
		String cartUrl = "/api/store/" + shop.storeKeyId() + "/" + customer.userKeyId() + "/shopping-cart";
		Integer cartKeyId = filledCart(shop, customer);
		OrganizationStoreEntity milkInStore = storeEntityRepository
				.findByStoreAndProducts(shop.storeKeyId(), shop.milk().getProductId()).orElseThrow();
		milkInStore.setSellingPrice(new BigDecimal("110.00"));
		storeEntityRepository.save(milkInStore);

		assertThat(call(HttpMethod.PUT, cartUrl + "/recalculate", null, bearer(customer.token()), Map.class).getBody())
				.containsEntry("status", 0);
		// The amount promotion stays on the line at the new price: 110 − 15 = 95.
		assertThat(cartLine(cartKeyId, shop.milk().getProductId()).getActualSellingPrice()).isEqualByComparingTo("95.00");
	}

	@Test
	void aPromotionOfAnotherStoreAndANegativeQuantityChangeNoPrice() {
		Shop shop = newShop();
		Shop other = newShop();
		Customer customer = newCustomer();
		String cartUrl = "/api/store/" + shop.storeKeyId() + "/" + customer.userKeyId() + "/shopping-cart";
		// The line names a promotion that belongs to a different shop.
		Map<String, Object> butter = Map.of("quantity", 1, "product", Map.of("productKeyId", shop.butter().getProductId()),
				"promotion", Map.of("promotionKeyId", other.promotion().getPromotionId()));
		Integer cartKeyId = (Integer) call(HttpMethod.POST, cartUrl + "/add-to-cart", butter, bearer(customer.token()),
				Map.class).getBody().get("cartKeyId");
		// The foreign promotion is not applied, so butter stays at its plain 50.
		assertThat(cartLine(cartKeyId, shop.butter().getProductId()).getTotalAmount()).isEqualByComparingTo("50.00");
		// Updating with the same foreign promotion leaves the price as it was.
		call(HttpMethod.PUT, cartUrl + "/update", butter, bearer(customer.token()), Map.class);
		assertThat(cartLine(cartKeyId, shop.butter().getProductId()).getTotalAmount()).isEqualByComparingTo("50.00");

		// A negative add quantity still yields a line of 1 unit.
		call(HttpMethod.POST, cartUrl + "/add-to-cart", line(shop.milk().getProductId(), -3), bearer(customer.token()), Map.class);
		assertThat(cartLine(cartKeyId, shop.milk().getProductId()).getQuantity()).isEqualTo(1);
		// added again without a quantity: one unit more
		call(HttpMethod.POST, cartUrl + "/add-to-cart", Map.of("product", Map.of("productKeyId", shop.milk().getProductId())),
				bearer(customer.token()), Map.class);
		assertThat(cartLine(cartKeyId, shop.milk().getProductId()).getQuantity()).isEqualTo(2);
		// An update to a negative quantity removes the line entirely, so the lookup comes back
		// empty.
		call(HttpMethod.PUT, cartUrl + "/update", line(shop.milk().getProductId(), -1), bearer(customer.token()), Map.class);
		assertThat(cartProductsRepository.findByCartKeyIdAndProductKeyId(cartKeyId, shop.milk().getProductId())).isEmpty();
	}

	/**
	 * Fails the test with NoSuchElementException when the cart has no line for that product.
	 */
	ShoppingCartProducts cartLine(Integer cartKeyId, Long productKeyId) {
		return cartProductsRepository.findByCartKeyIdAndProductKeyId(cartKeyId, productKeyId).orElseThrow();
	}
}
