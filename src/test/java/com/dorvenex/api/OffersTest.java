package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class OffersTest extends StoreTestBase {

	@Test
	void offersOfAProductAndOfTheStoreWithTheirCounts() {
		Shop shop = newShop();
		Customer customer = newCustomer();
		String store = "/api/store/" + shop.storeKeyId();

		// Only milk carries the shop's promotion, so milk lists exactly one offer and butter's
		// count is zero.
		List<Map<String, Object>> milkOffers = call(HttpMethod.GET, store + "/" + shop.milk().getProductId() + "/offer",
				null, bearer(customer.token()), List.class).getBody();
		assertThat(milkOffers).singleElement().satisfies(offer -> assertThat(offer)
				.containsEntry("promotionKeyId", shop.promotion().getPromotionId())
				.containsEntry("promotionCode", shop.promotion().getPromotionCode())
				.containsEntry("storeKeyId", shop.storeKeyId())
				.containsEntry("storeName", shop.store().getStoreDisplayName())
				.containsEntry("discountPercentage", 10.0).containsEntry("promotionDesc", "10% off milk")
				.containsEntry("imageURL", "https://dev-api.promo-host.example/images/milk.png"));
		assertThat(offerCount(store + "/" + shop.milk().getProductId() + "/offer/count", customer)).isEqualTo(1);
		assertThat(offerCount(store + "/" + shop.butter().getProductId() + "/offer/count", customer)).isZero();

		List<Map<String, Object>> storeOffers = call(HttpMethod.GET, store + "/offers", null, bearer(customer.token()),
				List.class).getBody();
		assertThat(storeOffers).extracting(offer -> offer.get("promotionKeyId"))
				.containsExactly(shop.promotion().getPromotionId());
		assertThat(offerCount(store + "/offers/count", customer)).isEqualTo(1);
	}

	/**
	 * Jackson reads a whole JSON number in an untyped Map as Integer, which is why the cast holds.
	 */
	private Integer offerCount(String url, Customer customer) {
		return (Integer) call(HttpMethod.GET, url, null, bearer(customer.token()), Map.class).getBody().get("offerCount");
	}
}
