/*
 * Checks product lookup in a store for a signed-in customer: scanning by product key and quantity,
 * scanning by barcode, related products, a stock of zero, and a price and quantity update. Each
 * test starts from a new shop and customer from the store base class; the expected numbers follow
 * from that setup, where milk carries a promotion and butter has none. JSON numbers come back as
 * Integer or Double depending on whether they have a fraction, so expected values are written as
 * 50 or 100.0 and Long keys are narrowed with intValue.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.OrganizationStoreEntity;
import com.dorvenex.api.entity.Products;

class ProductScanTest extends StoreTestBase {

	@Test
	void scanByKeyShowsThePromotionPriceAndByBarcodeFindsTheProduct() {
		Shop shop = newShop();
		Customer customer = newCustomer();

		Map<String, List<Map<String, Object>>> scanned = call(HttpMethod.GET, "/api/product/" + shop.milk().getProductId()
				+ "/" + shop.storeKeyId() + "/scan?quantity=3", null, bearer(customer.token()), Map.class).getBody();
		Map<String, Object> details = scanned.get("productDetails").get(0);
		// Price trace: the original 100.0 less the 10% promotion gives 90.0, and 3 units give
		// 270.0; the stock of 50 exceeds 3, so the quantity is kept as asked.
		assertThat(details).containsEntry("name", "Milk").containsEntry("availableQty", 50)
				.containsEntry("displayQuantity", 3).containsEntry("originalPrice", 100.0)
				.containsEntry("sellingPrice", 90.0).containsEntry("totalAmount", 270.0)
				.containsEntry("discountPercentage", 10.0).containsEntry("promotionKeyId", shop.promotion().getPromotionId())
				.containsEntry("isUserAdded", false).containsEntry("cartKeyId", 0)
				.containsEntry("category1", shop.milk().getCategories().get(0).getName())
				.containsEntry("displayNameCategory1", "Type");
		// image is expected as an empty list in the same response map.
		assertThat(scanned.get("image")).isEmpty();

		Map<String, Object> byBarcode = call(HttpMethod.POST, "/api/product/scan/scanQR",
				Map.of("barcode", shop.milk().getBarCode(), "storeKeyId", shop.storeKeyId()), bearer(customer.token()),
				Map.class).getBody();
		// intValue because the key arrives as an Integer in the JSON map and would not equal a
		// Long.
		assertThat(byBarcode).containsEntry("status", 1).containsEntry("productKeyId",
				shop.milk().getProductId().intValue());
	}

	@Test
	void scanCapsTheQuantityAtTheStockAndRefusesUnknownProducts() {
		Shop shop = newShop();
		Customer customer = newCustomer();

		Map<String, List<Map<String, Object>>> scanned = call(HttpMethod.GET, "/api/product/"
				+ shop.butter().getProductId() + "/" + shop.storeKeyId() + "/scan?quantity=9", null,
				bearer(customer.token()), Map.class).getBody();
		// Nine units are asked but only 5 are in stock, so the quantity is capped at 5: 5 × 50.0 =
		// 250.0 at full price, and promotionKeyId 0 marks no promotion.
		assertThat(scanned.get("productDetails").get(0)).containsEntry("displayQuantity", 5)
				.containsEntry("sellingPrice", 50.0).containsEntry("totalAmount", 250.0)
				.containsEntry("promotionKeyId", 0);

		String notInStore = "Sorry, this product is not available in Our Stores.";
		// Long.MAX_VALUE is used as a key that no saved product has; without a quantity parameter
		// the call still answers status 0.
		assertThat(call(HttpMethod.GET, "/api/product/" + Long.MAX_VALUE + "/" + shop.storeKeyId() + "/scan", null,
				bearer(customer.token()), Map.class).getBody()).containsEntry("status", 0)
				.containsEntry("message", notInStore);
		// An unknown barcode gets the same message as an unknown key.
		assertThat(call(HttpMethod.POST, "/api/product/scan/scanQR",
				Map.of("barcode", unique("unknown"), "storeKeyId", shop.storeKeyId()), bearer(customer.token()),
				Map.class).getBody()).containsEntry("status", 0).containsEntry("message", notInStore);
	}

	@Test
	void aProductWithoutStockInTheStoreIsUnavailable() {
		Shop shop = newShop();
		// Zeroes only this store's stock row for milk; the product itself exists, so the answer
		// differs from the not-in-store one.
		OrganizationStoreEntity milk = storeEntityRepository.findByStoreAndProducts(shop.store(), shop.milk()).orElseThrow();
		milk.setQuantity(0);
		storeEntityRepository.save(milk);

		assertThat(call(HttpMethod.GET, "/api/product/" + shop.milk().getProductId() + "/" + shop.storeKeyId() + "/scan",
				null, bearer(newCustomer().token()), Map.class).getBody()).containsEntry("status", 0)
				.containsEntry("message", "The product is unavailable in the store. Please check back later.");
	}

	@Test
	void relatedProductsShareACategoryAndUpdateStoresTheNewPriceAndQuantity() {
		Shop shop = newShop();
		Customer customer = newCustomer();

		List<Map<String, Object>> related = call(HttpMethod.GET, "/api/store/" + shop.storeKeyId() + "/product/"
				+ shop.milk().getProductId() + "/relatedProducts", null, bearer(customer.token()), List.class).getBody();
		// Butter is the only related product, and milk is left out of its own list.
		assertThat(related).singleElement().satisfies(product -> assertThat(product)
				.containsEntry("productKeyId", shop.butter().getProductId().intValue())
				.containsEntry("productName", "Butter").containsEntry("sellingPrice", 50.0)
				.containsEntry("categories", List.of(shop.butter().getCategories().get(0).getName())));

		// The price and quantity go as query parameters with no body; only a 2xx status is
		// required.
		assertThat(call(HttpMethod.PUT, "/api/product/" + shop.milk().getProductId() + "?sellingPrice=120.50&quantity=7",
				null, bearer(customer.token()), String.class).getStatusCode().is2xxSuccessful()).isTrue();
		Products updated = productsRepository.findById(shop.milk().getProductId()).orElseThrow();
		// isEqualByComparingTo ignores BigDecimal scale, so a stored 120.5 also passes.
		assertThat(updated.getSellingPrice()).isEqualByComparingTo("120.50");
		assertThat(updated.getQuantity()).isEqualTo(7);
	}
}
