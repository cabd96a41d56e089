/*
 * Checks the offers a customer sees for one product and for a whole store, along with the matching
 * count endpoints, on a shop from newShop whose milk carries a 10% promotion. A country-wide
 * promotion is then added to show that it stays out of the store's list once the store has no
 * city.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.ProductPromotion;

class OffersTest extends StoreTestBase {

	@Test
	void offersOfAProductAndOfTheStoreWithTheirCounts() {
		Shop shop = newShop();
		Customer customer = newCustomer();
		String store = "/api/store/" + shop.storeKeyId();

		List<Map<String, Object>> milkOffers = call(HttpMethod.GET, store + "/" + shop.milk().getProductId() + "/offer",
				null, bearer(customer.token()), List.class).getBody();
		// Numbers in the JSON map come back as Double, so the 10% discount is compared as 10.0;
		// the image is expected as a full https URL.
		assertThat(milkOffers).singleElement().satisfies(offer -> assertThat(offer)
				.containsEntry("promotionKeyId", shop.promotion().getPromotionId())
				.containsEntry("promotionCode", shop.promotion().getPromotionCode())
				.containsEntry("storeKeyId", shop.storeKeyId())
				.containsEntry("storeName", shop.store().getStoreDisplayName())
				.containsEntry("discountPercentage", 10.0).containsEntry("promotionDesc", "10% off milk")
				.containsEntry("imageURL", "https://dev-api.promo-host.example/images/milk.png"));
		assertThat(offerCount(store + "/" + shop.milk().getProductId() + "/offer/count", customer)).isEqualTo(1);
		// Butter has no promotion, so its count is zero rather than missing.
		assertThat(offerCount(store + "/" + shop.butter().getProductId() + "/offer/count", customer)).isZero();

		// a store without a city is not offered another country's promotion
		shop.store().setCity(null);
		storeRepository.save(shop.store());
		// An active 5% promotion for Nepal, valid from a day ago to a day ahead, so only its
		// country rule can keep it out of the store's offers.
		ProductPromotion nepal = new ProductPromotion();
		nepal.setOrganization(shop.organization());
		nepal.setPromotionCode(unique("NP5"));
		nepal.setImageURL("/var/www/images/promotion/np.png");
		nepal.setFlagType("country");
		nepal.setCountry("Nepal");
		nepal.setPromotionPercentage(new BigDecimal("5"));
		nepal.setStatus((short) 1);
		nepal.setValidFrom(new Date(System.currentTimeMillis() - DAY));
		nepal.setValidTill(new Date(System.currentTimeMillis() + DAY));
		promotionRepository.save(nepal);
		List<Map<String, Object>> storeOffers = call(HttpMethod.GET, store + "/offers", null, bearer(customer.token()),
				List.class).getBody();
		// The store's list still holds only the milk promotion, and the count below agrees with
		// it.
		assertThat(storeOffers).extracting(offer -> offer.get("promotionKeyId"))
				.containsExactly(shop.promotion().getPromotionId());
		assertThat(offerCount(store + "/offers/count", customer)).isEqualTo(1);
	}

	/**
	 * Reads the offerCount field of the reply; small JSON integers map to Integer, which is why
	 * the cast holds.
	 */
	private Integer offerCount(String url, Customer customer) {
		return (Integer) call(HttpMethod.GET, url, null, bearer(customer.token()), Map.class).getBody().get("offerCount");
	}
}
