/*
 * Builds a complete, freshly keyed shop through the repositories and fills a customer's cart
 * through the HTTP endpoints. newShop saves rows in dependency order: organization, store,
 * category, then each product through product and stock, then the promotion and coupon. Each later
 * row refers to rows already saved, so the order cannot be changed. newCustomer and filledCart run
 * on top of a Shop. filledCart needs the milk and butter stock that newShop creates, and a token
 * whose user newCustomer has already found.
 */
package com.dorvenex.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreCoupons;
import com.dorvenex.api.entity.OrganizationStoreEntity;
import com.dorvenex.api.entity.OrganizationStoreEntityId;
import com.dorvenex.api.entity.ProductPromotion;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.repo.CategoryManagerRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreCouponsRepository;
import com.dorvenex.api.repo.OrganizationStoreEntityRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.ProductPromotionRepository;
import com.dorvenex.api.repo.ProductsRepository;
import com.dorvenex.api.repo.UserRepository;

/**
 * A store to shop in, saved through the repositories: an organization, one active store, two products with stock
 * in it (milk: 100.00 plus 2.5% CGST and 2.5% SGST, 10% promotion; butter: 50.00 tax included at 6% + 6%,
 * no promotion; both in one category), and a coupon of 20.00 off bills from 100 to 1000.
 */
abstract class StoreTestBase extends ApiTestBase {

	/**
	 * 24 * 3600 is computed as an int (86,400), then multiplied by 1000L as a long, giving
	 * 86,400,000 ms. It sets validity windows that run from one day before now to one day after.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Spring injects these repositories into each test instance, and the fixture helpers below
	 * save through them.
	 */
	@Autowired
	OrganizationRepository organizationRepository;
	@Autowired
	OrganizationStoreRepository storeRepository;
	@Autowired
	CategoryManagerRepository categoryRepository;
	@Autowired
	ProductsRepository productsRepository;
	@Autowired
	OrganizationStoreEntityRepository storeEntityRepository;
	@Autowired
	ProductPromotionRepository promotionRepository;
	@Autowired
	OrganizationStoreCouponsRepository couponsRepository;
	@Autowired
	UserRepository userRepository;

	/**
	 * Holds the saved rows, so tests can read their generated keys; storeKeyId is the store key
	 * that the store URLs contain.
	 */
	record Shop(Organization organization, OrganizationStore store, Products milk, Products butter,
			ProductPromotion promotion, OrganizationStoreCoupons coupon) {
		Integer storeKeyId() {
			return store.getStoreKeyId();
		}
	}

	/**
	 * Holds the bearer token for requests and the user key that the cart URLs embed.
	 */
	record Customer(String token, Integer userKeyId) {
	}

	/**
	 * Appends a hyphen and the first 8 characters of a random UUID, so "Dairy" becomes something
	 * like "Dairy-1a2b3c4d". Each call therefore yields a different name, code or bar code.
	 */
	static String unique(String name) {
		return name + "-" + UUID.randomUUID().toString().substring(0, 8);
	}

	Customer newCustomer() {
		String mobileNumber = newMobileNumber();
		String token = customerToken(mobileNumber);
		// Runs only after customerToken has been called with the number. orElseThrow fails the
		// test at once if no user with that mobile number was stored.
		return new Customer(token, userRepository.findByMobileNumber(mobileNumber).orElseThrow().getUserKeyId());
	}

	Shop newShop() {
		Organization organization = new Organization();
		organization.setOrganizationName(unique("Grocer"));
		organization.setStatus((short) 1);
		organization.setCreatedOn(new Date());
		// The entity returned by save is kept because its generated key is needed when the store,
		// category and product rows below refer to it.
		organization = organizationRepository.save(organization);

		OrganizationStore store = new OrganizationStore();
		store.setOrganization(organization);
		store.setStoreDisplayName(unique("Corner store"));
		store.setCity("Pune");
		store.setState("Maharashtra");
		store.setCountry("India");
		// Enabled with status 1, so the store counts as active.
		store.setEnable(true);
		store.setStatus((short) 1);
		store = storeRepository.save(store);

		CategoryManager dairy = new CategoryManager();
		dairy.setOrganization(organization);
		dairy.setName(unique("Dairy"));
		dairy.setLabel("Type");
		dairy.setStatus((short) 1);
		dairy = categoryRepository.save(dairy);

		// Milk is priced 100.00 without tax, with 50 in stock. A rate of 2.5 is stored as both
		// CGST and SGST, so 5% is added in total.
		Products milk = stock(store, product(organization, "Milk", dairy, false), "100.00", 50, 2.5);
		// Butter is 50.00 with tax already included, so its price is not raised. It has only 5 in
		// stock and a rate of 6.0 for each of CGST and SGST.
		Products butter = stock(store, product(organization, "Butter", dairy, true), "50.00", 5, 6.0);

		ProductPromotion promotion = new ProductPromotion();
		promotion.setOrganization(organization);
		promotion.setPromotionCode(unique("MILK10"));
		promotion.setDescription("10% off milk");
		promotion.setImageURL("/var/www/images/promotion/milk.png");
		promotion.setFlagType("store");
		// List.of is immutable, so the store and product are wrapped in ArrayLists that the entity
		// can change.
		promotion.setStore(new ArrayList<>(List.of(store)));
		promotion.setProduct(new ArrayList<>(List.of(milk)));
		promotion.setPromotionPercentage(new BigDecimal("10"));
		promotion.setStatus((short) 1);
		// The window spans now, so the promotion is valid whenever the test runs.
		promotion.setValidFrom(new Date(System.currentTimeMillis() - DAY));
		promotion.setValidTill(new Date(System.currentTimeMillis() + DAY));
		promotion = promotionRepository.save(promotion);

		// The coupon applies to milk only: 20.00 off any bill from 100 to 1000.
		OrganizationStoreCoupons coupon = coupon(organization, store, milk, "20.00", "100", "1000");
		return new Shop(organization, store, milk, butter, promotion, coupon);
	}

	/** A cart line of the add-to-cart and update endpoints. */
	static Map<String, Object> line(Long productKeyId, int quantity) {
		// Builds a line shaped as {"quantity": 2, "product": {"productKeyId": 7}}.
		return Map.of("quantity", quantity, "product", Map.of("productKeyId", productKeyId));
	}

	/** Adds 2 milk (180.00 after the promotion, 189.00 with tax) and 1 butter (50.00) to the customer's cart: 239.00. */
	Integer filledCart(Shop shop, Customer customer) {
		String url = "/api/store/" + shop.storeKeyId() + "/" + customer.userKeyId() + "/shopping-cart/add-to-cart";
		// The first response is ignored; both posts go to the same cart URL.
		call(HttpMethod.POST, url, line(shop.milk().getProductId(), 2), bearer(customer.token()), Map.class);
		// The cart key is read from the second response. Jackson decodes small JSON numbers in a
		// Map as Integer, which makes the cast work.
		return (Integer) call(HttpMethod.POST, url, line(shop.butter().getProductId(), 1), bearer(customer.token()),
				Map.class).getBody().get("cartKeyId");
	}

	/** An active coupon of the store for the product: an amount off bills within [from, to]. */
	OrganizationStoreCoupons coupon(Organization organization, OrganizationStore store, Products product, String amount,
			String billFrom, String billTo) {
		OrganizationStoreCoupons coupon = new OrganizationStoreCoupons();
		coupon.setOrganization(organization);
		coupon.setCouponName(unique("Save"));
		// The code reuses the unique name, so each coupon code differs too.
		coupon.setCouponCode(coupon.getCouponName());
		coupon.setCouponAmount(new BigDecimal(amount));
		// Bill-amount based, with the bill range set just below.
		coupon.setBillAmountBased(true);
		coupon.setBillAmountFrom(new BigDecimal(billFrom));
		coupon.setBillAmountTo(new BigDecimal(billTo));
		coupon.setFlagType("store");
		coupon.setStore(new ArrayList<>(List.of(store)));
		coupon.setProduct(new ArrayList<>(List.of(product)));
		coupon.setCouponStatus((short) 1);
		// Starts a day ago and ends a day from now, so the coupon is active during the test.
		coupon.setCouponStartDate(new Date(System.currentTimeMillis() - DAY));
		coupon.setCouponEndDate(new Date(System.currentTimeMillis() + DAY));
		return couponsRepository.save(coupon);
	}

	/**
	 * Returns an unsaved product; stock sets its price and quantity and then saves it.
	 */
	private Products product(Organization organization, String name, CategoryManager category, boolean taxIncluded) {
		Products product = new Products();
		product.setOrganization(organization);
		product.setProductName(name);
		product.setProductDescription(name + " of the test store");
		product.setBarCode(unique(name));
		product.setStatus((short) 1);
		product.setSpInclusiveTax(taxIncluded);
		product.setCategories(new ArrayList<>(List.of(category)));
		return product;
	}

	/** Saves the product with its stock and puts it in the store at the price, with the tax rate as CGST and SGST. */
	private Products stock(OrganizationStore store, Products product, String price, int quantity, double taxRate) {
		product.setSellingPrice(new BigDecimal(price));
		product.setQuantity(quantity);
		// Must run before the store row is built, because the composite key needs the product id
		// that save generates.
		product = productsRepository.save(product);
		OrganizationStoreEntity entity = new OrganizationStoreEntity();
		entity.setOrganizationStoreEntityId(new OrganizationStoreEntityId(store.getStoreKeyId(), product.getProductId()));
		entity.setStore(store);
		entity.setProducts(product);
		// Price and quantity are written to both the product and its store row, so whichever one
		// the endpoints read holds the same values.
		entity.setSellingPrice(new BigDecimal(price));
		entity.setQuantity(quantity);
		entity.setStatus((short) 1);
		entity.setCgst(taxRate);
		entity.setSgst(taxRate);
		storeEntityRepository.save(entity);
		return product;
	}
}
