/*
 * Keeps one user's shopping cart per store. It adds, updates and removes line items, reprices them
 * against the store's current stock, price, tax rates and promotions, and produces a summary, a
 * bill and a recorded payment. Every overridden method first reads the username from the Spring
 * Security principal, looks up the user by mobile number, and rejects the call when that user
 * differs from the requested user or from the cart's owner. The current cart is the one returned
 * by findLatestValidCart; a new one is created on the first add. Line pricing follows one path:
 * the store selling price, then a promotion percentage or flat amount, then quantity, then
 * taxCalculator. getBillOfCart and processPayment then sum the stored line totals and apply the
 * cart's store coupon.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.CartBillDTO;
import com.dorvenex.api.dto.CartDTO;
import com.dorvenex.api.dto.PaymentDto;
import com.dorvenex.api.dto.ShopCartDTO;
import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreCoupons;
import com.dorvenex.api.entity.OrganizationStoreEntity;
import com.dorvenex.api.entity.PaymentTransaction;
import com.dorvenex.api.entity.ProductImage;
import com.dorvenex.api.entity.ProductPromotion;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.entity.SessionHistory;
import com.dorvenex.api.entity.ShoppingCart;
import com.dorvenex.api.entity.ShoppingCartProducts;
import com.dorvenex.api.entity.ShoppingCartProductsKey;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.OrganizationStoreCouponsRepository;
import com.dorvenex.api.repo.OrganizationStoreEntityRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.PaymentTransactionRepo;
import com.dorvenex.api.repo.ProductPromotionRepository;
import com.dorvenex.api.repo.ProductsRepository;
import com.dorvenex.api.repo.SessionHistoryRepository;
import com.dorvenex.api.repo.ShoppingCartProductsRepository;
import com.dorvenex.api.repo.ShoppingCartRepository;
import com.dorvenex.api.repo.StockInventoryRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.service.ShoppingCartProductsService;

import jakarta.persistence.EntityNotFoundException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

@Service
public class ShoppingCartProductsServiceImpl implements ShoppingCartProductsService {

	private static final Logger logger = LoggerFactory.getLogger(ShoppingCartProductsServiceImpl.class);
	@Autowired
	private ShoppingCartRepository shoppingCartRepository;

	@Autowired
	private OrganizationStoreCouponsRepository organizationStoreCouponsRepository;

	@Autowired
	private ProductsRepository productsRepository;

	@Autowired
	private ProductPromotionRepository productPromotionRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private PaymentTransactionRepo paymentTransactionRepo;
	/**
	 * Line items of a cart, each identified by its cart and product, holding quantity, prices,
	 * discounts and tax amounts.
	 */
	@Autowired
	private ShoppingCartProductsRepository cartProductsRepository;

	@Autowired
	private SessionHistoryRepository historyRepository;

	@Autowired
	private OrganizationStoreRepository storesRepository;

	@Autowired
	private StockInventoryRepository stockInventoryRepository;

	/**
	 * Store-to-product rows supply the selling price, stock quantity, CGST and SGST rates and
	 * availability status used throughout pricing.
	 */
	@Autowired
	private OrganizationStoreEntityRepository organizationStoreEntityRepository;

	/**
	 * Counts line rows in the current cart, not the sum of their quantities. Returns 0 when the
	 * user has no valid cart for this store.
	 */
	@Override
	public long countProductsByUserAndStore(Integer userKeyId, Integer storeKeyId) {

		User user = userRepository.findById(userKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("User not found with id: " + userKeyId));

		// The principal's username is treated as a mobile number. If no user has that number,
		// Optional.get throws NoSuchElementException before the comparison.
		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		Optional<User> userToken = userRepository.findByMobileNumber(username);

		if (!user.equals(userToken.get())) {
			throw new BadCredentialsException(
					"Access denied: The provided credentials do not match the user associated with this token.");
		}

		Date now = new Date();
		// The current time is passed in so the repository can pick a cart that is still within its
		// validity at the moment of the call.
		Optional<ShoppingCart> cart = shoppingCartRepository.findLatestValidCart(userKeyId, storeKeyId, now);
		if (cart != null && !cart.isEmpty()) {
			return cartProductsRepository.countByShoppingCart(cart.get());
		}
		return 0;
	}

	/**
	 * Adds a product or raises its quantity in the current cart, creating the cart if needed.
	 * Stock problems come back as a CartDTO with status 0 and "out of stock" rather than as
	 * exceptions. A successful add saves the line and returns status 1.
	 */
	@Override

	public CartDTO addProductToCart(Integer userKeyId, Integer storeKeyId, ShopCartDTO produc) {
		// The quantity starts at 0 and is overwritten with the checked quantity just before
		// saving.
		ShoppingCartProducts products = new ShoppingCartProducts();
		products.setQuantity(0);

		// Throws when the store has no row for this product, so an unlisted product never reaches
		// pricing.
		OrganizationStoreEntity stores = organizationStoreEntityRepository
				.findByStoreAndProducts(storeKeyId, produc.getProduct().getProductKeyId())
				.orElseThrow(() -> new ResourceNotFoundException(
						"Sorry, this product is not available in Our Stores."));
		OrganizationStore organizationStore = stores.getStore();

		Products product = stores.getProducts();
		// Both the store-product row and the product itself must have status 1 for the product to
		// be sold here.
		if (stores == null || !(stores.getStatus().equals((short) 1))
				|| !(stores.getProducts().getStatus().equals((short) 1))) {

			throw new ResourceNotFoundException("Sorry, this product is not available in Our Stores.");
		}

		// Discount fields start at zero, so the percentage arithmetic below works when no
		// promotion applies.
		products.setDiscountPercentage(BigDecimal.ZERO);
		products.setDiscountAmount(BigDecimal.ZERO);
		products.setCreatedOn(new Date());

		ProductPromotion productPromotion = null;
		// A client-named promotion is considered only for a non-null, non-zero id. An unknown id
		// throws. A known promotion that validPromotion rejects becomes null, and the store lookup
		// below runs instead.
		if (produc.getPromotion() != null && produc.getPromotion().getPromotionKeyId() != null
				&& !produc.getPromotion().getPromotionKeyId().equals(0)) {
			productPromotion = validPromotion(productPromotionRepository.findById(produc.getPromotion().getPromotionKeyId())
					.orElseThrow(() -> new ResourceNotFoundException(
							"Promotion not found with id: " + produc.getPromotion().getPromotionKeyId())),
					organizationStore, product);

			if (productPromotion != null && productPromotion.getPromotionPercentage() != null) {

				products.setDiscountPercentage(productPromotion.getPromotionPercentage());
			}
		}

		Integer orgId = organizationStore.getOrganization().getId();
		// The second scope id is the store's merchant id when the store has a merchant, else the
		// organization id again; both promotion queries take it next to the organization id.
		Integer id = organizationStore.getMerchantId() != null ? organizationStore.getMerchantId().getId()
				: organizationStore.getOrganization().getId();

		Integer storeId = organizationStore.getStoreKeyId();
		Long productId = produc.getProduct().getProductKeyId();

		// Get list of category names
		List<String> list = new ArrayList<>();
		// Only categories with status 1 contribute their names, so a promotion targeting an
		// inactive category cannot match through it.
		if (!product.getCategories().isEmpty()) {
			list = product.getCategories().parallelStream().filter(f -> f.getStatus() == 1)
					.map(CategoryManager::getName).toList();
		}
		// The fallback lookup matches on organization, merchant, country, state, city, store,
		// status 1, the current time for both validity bounds, the product id and the category
		// names. An empty result leaves the promotion null.
		if (productPromotion == null) {
			Date now = new Date();
			productPromotion = productPromotionRepository
					.findPromotionsByCountryOrStateProductOrCategories(orgId, id, organizationStore.getCountry(),
							organizationStore.getState(), organizationStore.getCity(), storeId, (short) 1, now, now,
							productId, list)
					.orElse(null);
		}

		// The ownership check runs after the store and promotion lookups, so their not-found
		// errors can surface before an access-denied error.
		User user = userRepository.findById(userKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("User not found with id: " + userKeyId));

		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		Optional<User> userToken = userRepository.findByMobileNumber(username);

		if (!user.equals(userToken.get())) {
			throw new BadCredentialsException(
					"Access denied: The provided credentials do not match the user associated with this token.");
		}

		// The session recorded on the line is the last element of the user's history list, or null
		// when the user has none.
		List<SessionHistory> histories = historyRepository.findByUser(user);
		SessionHistory sessionHistory = null;
		if (!histories.isEmpty()) {
			sessionHistory = histories.get(histories.size() - 1);
		}

		// Creating the cart here means a later out-of-stock return still leaves a new empty cart
		// in place.
		ShoppingCart save = getOrCreateShoppingCart(userKeyId, storeKeyId, user, organizationStore);
		Optional<ShoppingCartProducts> shoppingCartProduct = Optional.empty();
		if (save != null) {
			shoppingCartProduct = cartProductsRepository.findByCartKeyIdAndProductKeyId(save.getCartKeyId(),
					product.getProductId());
		}

		Integer quantity = produc.getQuantity();
		// For an existing line, the request adds to the stored quantity, and a null request counts
		// as 1. For example, 2 in the cart plus a request of 3 gives 5, and 2 plus a null request
		// gives 3.
		if (shoppingCartProduct.isPresent()) {
			quantity = shoppingCartProduct.get().getQuantity() + (quantity == null ? 1 : quantity);
		}

		// The line is identified by cart and product. This is why a repeat add merges into the
		// existing quantity above instead of creating a second line.
		ShoppingCartProductsKey shoppingCartProductsKey = new ShoppingCartProductsKey();

		shoppingCartProductsKey.setCartKeyId(save.getCartKeyId());

		shoppingCartProductsKey.setProductKeyId(product.getProductId());

		products.setId(shoppingCartProductsKey);
		products.setShoppingCart(save);
		products.setSessionHistory(sessionHistory);
		products.setSellingUOM(product.getSellingUOM() != null ? product.getSellingUOM().getUnit() : null);

		BigDecimal actualSellingPrice = stores.getSellingPrice();

		products.setInStock(true);

		Integer availableQty = stores.getQuantity();

		// With null or zero stock, nothing is saved. The caller still gets the cart id.
		if (availableQty == null || availableQty.equals(0)) {
			String errorMessage = "out of stock";
			CartDTO cartDTO = new CartDTO();
			cartDTO.setStatus(0);
			cartDTO.setMessage("out of stock");
			cartDTO.setCartKeyId(save.getCartKeyId());
			return cartDTO;
		}

		// A new line with a missing, zero or negative quantity becomes 1. A merged quantity
		// already includes the stored amount.
		if (quantity == null || quantity <= 0) {
			quantity = 1;
		}

		// The merged total is checked against stock. With stock 4, 2 in the cart and a request of
		// 3, the total 5 is rejected and the stored line is left as it was.
		if (quantity > availableQty) {

			String errorMessage = "out of stock";
			CartDTO cartDTO = new CartDTO();
			cartDTO.setStatus(0);
			cartDTO.setMessage("out of stock");
			cartDTO.setCartKeyId(save.getCartKeyId());
			return cartDTO;
		}
		short s = 1;

		if (!product.getStatus().equals(s)) {
			CartDTO cartDTO = new CartDTO();
			cartDTO.setStatus(0);
			cartDTO.setMessage("out of stock");
			cartDTO.setCartKeyId(save.getCartKeyId());
			return cartDTO;
		}

		BigDecimal quantityDecimal = BigDecimal.ZERO;

		quantityDecimal = BigDecimal.valueOf(quantity);

		// A promotion's percentage reaches the line only when the promotion's product list
		// contains this product, whether the client named it or the fallback lookup found it.
		if (productPromotion != null) {
			if (productPromotion.getProduct().contains(product)) {
				products.setPromotion(productPromotion);
				if (productPromotion.getPromotionPercentage() != null) {

					products.setDiscountPercentage(productPromotion.getPromotionPercentage());
				}
			} else {
				products.setPromotion(null);
			}
		} else {
			products.setPromotion(null);
		}

		if (actualSellingPrice != null) {

			// The unit price is rounded to two places. Dividing the percentage by 100 always ends
			// in a finite decimal, so divide without a scale cannot throw here.
			products.setOrignalPrice(actualSellingPrice.setScale(2, RoundingMode.HALF_UP));

			// The unrounded unit discount carries into the price below. With 33.35 at 10%, the
			// discount is 3.335, the stored promo discount is 3.34 and the unit price is 30.015.
			BigDecimal discount = products.getOrignalPrice()
					.multiply(products.getDiscountPercentage().divide(new BigDecimal("100")));
			logger.info("discount:" + discount);
			BigDecimal scale = discount.setScale(2, RoundingMode.HALF_UP);
			BigDecimal zero = new BigDecimal("0");
			BigDecimal zero1 = new BigDecimal("0.0");
			BigDecimal zero2 = new BigDecimal("0.00");
			products.setPromoDiscountAmount(zero2);
			// BigDecimal.equals compares scale as well as value, which is why zero is written out
			// at three scales. After setScale(2), a zero discount equals the 0.00 form.
			if (scale.equals(zero) || scale.equals(zero1) || scale.equals(zero2)) {
				// When the percentage gives no discount, a flat promotion amount is used instead,
				// and it is recorded in both the discount and promo discount fields. A 50.00 price
				// with a flat 5 gives 45.00 per unit.
				if (productPromotion != null && productPromotion.getPromotionAmount() != null) {

					discount = productPromotion.getPromotionAmount();

					products.setDiscountAmount(productPromotion.getPromotionAmount().setScale(2, RoundingMode.HALF_UP));
					products.setPromoDiscountAmount(
							productPromotion.getPromotionAmount().setScale(2, RoundingMode.HALF_UP));
				}

			} else {

				products.setPromoDiscountAmount(scale);
			}
			BigDecimal actualSellingPriceAndDiscount = products.getOrignalPrice().subtract(discount);
			logger.info("sellingPrice:" + actualSellingPriceAndDiscount);
			if (quantity != null) {
				// The stored unit price is rounded, so 30.015 is kept as 30.02.
				products.setActualSellingPrice(actualSellingPriceAndDiscount.setScale(2, RoundingMode.HALF_UP));
			}

			// The line amount multiplies the unrounded unit price. In the example, 30.015 × 3
			// gives 90.045, rounded to 90.05, while 30.02 × 3 would give 90.06.
			BigDecimal displayAmount = actualSellingPriceAndDiscount.multiply(quantityDecimal);

			products.setDisplayAmount(displayAmount.setScale(2, RoundingMode.HALF_UP));
			logger.info("setDisplayAmount" + products.getDisplayAmount());
			products.setProduct(product);
			// taxCalculator derives taxable, tax and total amounts from the display amount, so it
			// must run after the display amount is set.
			products = taxCalculator(products, stores);
			products.setQuantity(quantity);
			products.setPromotion(productPromotion);
			ShoppingCartProducts save1 = cartProductsRepository.save(products);

			CartDTO cartDTO = new CartDTO();
			cartDTO.setStatus(1);
			cartDTO.setMessage("Successfully added to cart");
			cartDTO.setCartKeyId(save1.getShoppingCart().getCartKeyId());
			return cartDTO;

		} else {

			// A null selling price throws after the cart may already have been created and reused.
			throw new RuntimeException("selling price should not be null");

		}

	}

	/**
	 * The promotion that the client names, when it is one of the store's running promotions and lists the
	 * product; else null, so that the store's own promotion lookup decides.
	 */
	private ProductPromotion validPromotion(ProductPromotion promotion, OrganizationStore store, Products product) {
		// The scope id follows the same rule as the lookups: the merchant id if present, else the
		// organization id.
		Integer id = store.getMerchantId() != null ? store.getMerchantId().getId() : store.getOrganization().getId();
		Date now = new Date();
		// Promotions are compared by promotion id against every running, status-1 promotion the
		// repository finds for this store's organization, merchant, location and store at the
		// current time.
		boolean running = productPromotionRepository.findPromotionsByAll(store.getOrganization().getId(), id,
				store.getCountry(), store.getState(), store.getCity(), store.getStoreKeyId(), (short) 1, now, now)
				.stream().anyMatch(p -> p.getPromotionId().equals(promotion.getPromotionId()));
		// Both conditions must hold: the promotion is running for this store, and its product list
		// contains this product.
		return running && promotion.getProduct().contains(product) ? promotion : null;
	}

	/**
	 * Returns the latest valid cart for the user and store. Otherwise it saves and returns a new
	 * cart, so the caller gets a generated cart key in either case.
	 */
	private ShoppingCart getOrCreateShoppingCart(Integer userKeyId, Integer storeKeyId, User user,
			OrganizationStore organizationStore) {
		ShoppingCart cart = shoppingCartRepository.findLatestValidCart(user.getUserKeyId(), storeKeyId, new Date())
				.orElse(null);
		if (cart != null) {
			return cart;
		}

		ShoppingCart shoppingCart = new ShoppingCart();
		shoppingCart.setCartCreatedOn(new Date());

		// Validity ends at the start of the day 30 days ahead, in the server's default zone. A
		// cart created at 15:00 therefore lasts 29 days and 9 hours.
		LocalDate localDate = LocalDate.now().plusDays(30);
		Instant instant = localDate.atStartOfDay(ZoneId.systemDefault()).toInstant();
		Date date = Date.from(instant);
		shoppingCart.setCartValidTill(date);
		shoppingCart.setCreatedOn(new Date());
		shoppingCart.setCreatedBy(userKeyId);
		// The coupon amount starts at 0.00, so summaries can subtract it before any coupon is
		// applied.
		BigDecimal bigDecimal = new BigDecimal("0.00");
		shoppingCart.setCouponAmount(bigDecimal);
		Short aShort = 1;
		shoppingCart.setStatus(aShort);
		shoppingCart.setUser(user);
		shoppingCart.setStore(organizationStore);
		return shoppingCartRepository.save(shoppingCart);
	}

	/**
	 * Deletes one product's line from the current cart. It throws when the user, the product, the
	 * cart or the line is missing.
	 */
	@Override
	public void removeCartProducts(Integer storeKeyId, Integer userKeyId, Long productKeyId) {
		User user = userRepository.findById(userKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("User not found with id: " + userKeyId));

		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		Optional<User> userToken = userRepository.findByMobileNumber(username);

		if (!user.equals(userToken.get())) {
			throw new BadCredentialsException(
					"Access denied: The provided credentials do not match the user associated with this token.");
		}

		// The product is loaded by id only to find its line. Its status and store availability are
		// not consulted before deleting.
		Products product = productsRepository.findById(productKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("Product not found with id: " + productKeyId));

		ShoppingCart cart = shoppingCartRepository
				.findLatestValidCart(user.getUserKeyId(), storeKeyId, new Date()).orElse(null);

		// Without a valid cart, the call fails with EntityNotFoundException instead of doing
		// nothing.
		if (cart == null) {
			throw new EntityNotFoundException("Shopping cart is empty or invalid");
		}
		ShoppingCartProducts shoppingCartProduct = cartProductsRepository.findByShoppingCartAndProduct(cart, product)
				.orElseThrow(() -> new ResourceNotFoundException("Shopping Cart Product not found"));

		cartProductsRepository.delete(shoppingCartProduct);

	}

	/**
	 * Sets a line to the requested quantity rather than adding to it, reprices the line and saves
	 * it. The outcome comes back as a message string; missing data is reported by exceptions.
	 */
	@Override
	public String updateCartProducts(Integer storeKeyId, Integer userKeyId, ShopCartDTO products) {

		User user = userRepository.findById(userKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("User not found with id: " + userKeyId));
		OrganizationStoreEntity stores = organizationStoreEntityRepository
				.findByStoreAndProducts(storeKeyId, products.getProduct().getProductKeyId())
				.orElseThrow(() -> new ResourceNotFoundException(
						"Sorry, this product is not available in Our Stores."));
		OrganizationStore organizationStore = stores.getStore();

		Products product = stores.getProducts();
		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		Optional<User> userToken = userRepository.findByMobileNumber(username);

		if (!user.equals(userToken.get())) {
			throw new BadCredentialsException(
					"Access denied: The provided credentials do not match the user associated with this token.");
		}

		List<SessionHistory> histories = historyRepository.findByUser(user);
		SessionHistory sessionHistory = null;
		if (!histories.isEmpty()) {
			sessionHistory = histories.get(histories.size() - 1);
		}
		ShoppingCart cart = shoppingCartRepository.findLatestValidCart(user.getUserKeyId(), storeKeyId, new Date())
				.orElse(null);

		if (cart == null) {
			throw new EntityNotFoundException("Shopping cart is empty or invalid");
		}
		short s = 1;

		// An inactive product returns "out of stock" before the line is even looked up, so the
		// line stays as it is.
		if (!product.getStatus().equals(s)) {
			String errorMessage = "out of stock";
			return "out of stock";
		}

		// Only an existing line can be updated; a product not yet in the cart throws instead of
		// being added.
		ShoppingCartProducts shoppingCartProduct = cartProductsRepository.findByShoppingCartAndProduct(cart, product)
				.orElseThrow(() -> new ResourceNotFoundException("Shopping Cart Product not found"));

		BigDecimal actualSellingPrice = stores.getSellingPrice();
		Integer quantity = products.getQuantity();
		Integer availableQty = stores.getQuantity();
		// A request above stock leaves the line untouched. This check comes before the zero case,
		// so any request larger than the stock is refused first.
		if (quantity > availableQty) {

			String errorMessage = "out of stock";
			return "out of stock";
		}

		// A zero or negative quantity deletes the line and reports success. A request of 0
		// therefore removes the item.
		if (quantity <= 0) {
			cartProductsRepository.delete(shoppingCartProduct);
			return "Successfully updated in the cart";
		}

		if (availableQty != null && !availableQty.equals(0)) {

			// The discount fields are reset so a promotion that no longer applies leaves no
			// earlier discount on the line.
			shoppingCartProduct.setDiscountPercentage(BigDecimal.ZERO);
			shoppingCartProduct.setDiscountAmount(BigDecimal.ZERO);
			shoppingCartProduct.setQuantity(quantity);
			shoppingCartProduct.setInStock(true);
			ProductPromotion productPromotion = null;
			if (products.getPromotion() != null && products.getPromotion().getPromotionKeyId() != null
					&& !products.getPromotion().getPromotionKeyId().equals(0)) {
				productPromotion = validPromotion(productPromotionRepository.findById(products.getPromotion().getPromotionKeyId())
						.orElseThrow(() -> new ResourceNotFoundException(
								"Promotion not found with id: " + products.getPromotion().getPromotionKeyId())),
						organizationStore, product);

				if (productPromotion != null && productPromotion.getPromotionPercentage() != null) {

					shoppingCartProduct.setDiscountPercentage(productPromotion.getPromotionPercentage());
				}
			}

			// The organization and store ids come from the cart's store, which is the same store
			// passed in as storeKeyId.
			Integer orgId = cart.getStore().getOrganization().getId();
			Integer id = organizationStore.getMerchantId() != null ? organizationStore.getMerchantId().getId()
					: organizationStore.getOrganization().getId();
			Integer storeId = cart.getStore().getStoreKeyId();
			Long productId = products.getProduct().getProductKeyId();

			// Get list of category names
			List<String> list = new ArrayList<>();
			if (!product.getCategories().isEmpty()) {
				list = product.getCategories().parallelStream().filter(f -> f.getStatus() == 1)
						.map(CategoryManager::getName).toList();
			}
			if (productPromotion == null) {
				Date now = new Date();
				productPromotion = productPromotionRepository
						.findPromotionsByCountryOrStateProductOrCategories(orgId, id, organizationStore.getCountry(),
								organizationStore.getState(), organizationStore.getCity(), storeId, (short) 1, now, now,
								productId, list)
						.orElse(null);
			}

			// Any promotion found with a percentage sets the line's discount percentage here,
			// before the product-list check below.
			if (productPromotion != null && productPromotion.getPromotionPercentage() != null) {

				shoppingCartProduct.setPromotion(productPromotion);
				shoppingCartProduct.setDiscountPercentage(productPromotion.getPromotionPercentage());
			}

			if (productPromotion != null) {
				if (productPromotion.getProduct().contains(product)) {
					shoppingCartProduct.setPromotion(productPromotion);
					if (productPromotion.getPromotionPercentage() != null) {

						shoppingCartProduct.setDiscountPercentage(productPromotion.getPromotionPercentage());
					}
				} else {
					shoppingCartProduct.setPromotion(null);
				}

			} else {
				shoppingCartProduct.setPromotion(null);
			}

			shoppingCartProduct.setQuantity(products.getQuantity());

			BigDecimal quantityDecimal = BigDecimal.ZERO;

			quantityDecimal = BigDecimal.valueOf(quantity);

			if (actualSellingPrice != null) {

				shoppingCartProduct.setOrignalPrice(actualSellingPrice.setScale(2, RoundingMode.HALF_UP));
				BigDecimal discount = shoppingCartProduct.getOrignalPrice().multiply(
						shoppingCartProduct.getDiscountPercentage().divide(new BigDecimal("100")));
				logger.info("discount:" + discount);

				BigDecimal zero = new BigDecimal("0");
				BigDecimal zero1 = new BigDecimal("0.0");
				BigDecimal zero2 = new BigDecimal("0.00");

				BigDecimal scale = discount.setScale(2, RoundingMode.HALF_UP);
				if (scale.equals(zero) || scale.equals(zero1) || scale.equals(zero2)) {
					if (productPromotion != null && productPromotion.getPromotionAmount() != null) {

						// The flat amount is rounded to two places before being subtracted from
						// the unit price.
						discount = productPromotion.getPromotionAmount().setScale(2, RoundingMode.HALF_UP);

						shoppingCartProduct
								.setDiscountAmount(productPromotion.getPromotionAmount().setScale(2, RoundingMode.HALF_UP));
						shoppingCartProduct
								.setPromoDiscountAmount(productPromotion.getPromotionAmount().setScale(2, RoundingMode.HALF_UP));
					}
				} else {

					shoppingCartProduct.setPromoDiscountAmount(scale);
				}

				// The unit price after discount is kept unrounded for the line amount, as in
				// addProductToCart.
				BigDecimal actualSellingPriceAndDiscount = shoppingCartProduct.getOrignalPrice().subtract(discount);
				logger.info("sellingPrice:" + actualSellingPriceAndDiscount);
				if (quantity != null) {
					shoppingCartProduct.setActualSellingPrice(actualSellingPriceAndDiscount.setScale(2, RoundingMode.HALF_UP));
				}

				BigDecimal displayAmount = actualSellingPriceAndDiscount.multiply(quantityDecimal);

				shoppingCartProduct.setDisplayAmount(displayAmount.setScale(2, RoundingMode.HALF_UP));
				// The session is refreshed to the user's latest history entry on every update.
				shoppingCartProduct.setSessionHistory(sessionHistory);
				shoppingCartProduct = taxCalculator(shoppingCartProduct, stores);

				shoppingCartProduct.setPromotion(productPromotion);
				cartProductsRepository.save(shoppingCartProduct);
				return "Successfully updated in the cart";

			} else {
				throw new RuntimeException("selling price should not be null");
			}
		} else {

			String errorMessage = "out of stock";
			throw new ResourceNotFoundException(errorMessage);
		}

	}

	/**
	 * Reprices every line of the current cart from live store data and saves every line. Returns
	 * true when any change a shopper would notice occurred: a clipped quantity, a stock flip, an
	 * expired promotion, or a different price, taxable amount or total.
	 */
	@Override
	public boolean recalculateCart(Integer userKeyId, Integer storeKeyId) {

		User user = userRepository.findById(userKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("User not found with id: " + userKeyId));
		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		Optional<User> userToken = userRepository.findByMobileNumber(username);

		if (!user.equals(userToken.get())) {
			throw new BadCredentialsException(
					"Access denied: The provided credentials do not match the user associated with this token.");
		}
		// The cart here is the last entry of the user's carts for this store, used only if it is
		// still within validity and not completed. Otherwise nothing is repriced and false is
		// returned.
		List<ShoppingCart> carts = shoppingCartRepository.findByUser_UserKeyIdAndStore_StoreKeyId(userKeyId, storeKeyId);
		ShoppingCart cart = null;
		if (!carts.isEmpty()) {
			if (carts.get(carts.size() - 1).getCartValidTill().after(new Date())
					&& carts.get(carts.size() - 1).getCartCompletedOn() == null) {
				cart = carts.get(carts.size() - 1);

			}
		}

		boolean isCartChange = false;
		if (cart != null) {
			List<ShoppingCartProducts> shoppingCartProducts = cartProductsRepository.findByShoppingCart(cart);
			if (!shoppingCartProducts.isEmpty()) {
				for (ShoppingCartProducts shoppingCartProduct : shoppingCartProducts) {
					// A product that no longer exists marks its line out of stock and counts as a
					// change.
					Optional<Products> productsOptional = productsRepository
							.findById(shoppingCartProduct.getProduct().getProductId());

					if (productsOptional.isPresent()) {

						Products product = productsOptional.get();
						// A product missing from the store's listing throws and stops the rest of
						// the loop.
						OrganizationStoreEntity stores = organizationStoreEntityRepository
								.findByStoreAndProducts(shoppingCartProduct.getShoppingCart().getStore().getStoreKeyId(),
										product.getProductId())
								.orElseThrow(
										() -> new ResourceNotFoundException(
												"Sorry, this product is not available in Our Stores."));
						// Earlier values are kept so the line can be compared after repricing.
						ProductPromotion productPromotion = shoppingCartProduct.getPromotion();
						BigDecimal taxableAmount = shoppingCartProduct.getTaxableAmount();
						BigDecimal cartProductTotalAmount = shoppingCartProduct.getTotalAmount();

						BigDecimal actualSellingPrice = stores.getSellingPrice();
						Integer quantity = shoppingCartProduct.getQuantity();
						Integer availableQty = stores.getQuantity();
						boolean promotionValidTill = true;
						short s = 1;

						if ((product.getStatus().shortValue()) == s) {
							if (productPromotion != null) {
								// An expired or inactive promotion is removed, its discounts are
								// cleared, and a reprice is forced.
								if (productPromotion.getValidTill().before(new Date())
										|| !(productPromotion.getStatus().equals((short) 1))) {
									promotionValidTill = false;
									productPromotion = null;
									shoppingCartProduct.setDiscountPercentage(BigDecimal.ZERO);
									shoppingCartProduct.setDiscountAmount(BigDecimal.ZERO);
									shoppingCartProduct.setPromoDiscountAmount(BigDecimal.ZERO);
								}
							}

							boolean inStock = shoppingCartProduct.isInStock();

							// Repricing runs when stock cannot cover the quantity, when a line
							// marked out of stock now has stock, when the store price or a tax
							// rate differs from the stored one, or when the promotion was dropped.
							// A store price moving from 100.00 to 110.00 triggers it.
							if ((quantity > availableQty && inStock)
									|| (availableQty != 0 && !inStock)
									|| (!stores.getSellingPrice().equals(shoppingCartProduct.getOrignalPrice()))
									|| !promotionValidTill
									|| (productPromotion != null
											&& !productPromotion.equals(shoppingCartProduct.getPromotion()))
									|| !stores.getCgst().equals(shoppingCartProduct.getCgstRate())
									|| !stores.getSgst().equals(shoppingCartProduct.getSgstRate())) {

								// The quantity is clipped to the stock on hand: 5 in the cart with
								// 3 in stock becomes 3. With zero stock, the quantity stays and
								// the line is only marked out of stock.
								if (availableQty != 0 && quantity > availableQty) {
									quantity = availableQty;
									isCartChange = true;
								}

								shoppingCartProduct.setInStock(availableQty != 0);

								shoppingCartProduct.setPromotion(productPromotion);
								shoppingCartProduct.setOrignalPrice(stores.getSellingPrice());
								shoppingCartProduct.setCgstRate(stores.getCgst());
								shoppingCartProduct.setSgstRate(stores.getSgst());
								Integer orgId = cart.getStore().getOrganization().getId();
								Integer id = cart.getStore().getMerchantId() != null
										? cart.getStore().getMerchantId().getId()
										: cart.getStore().getOrganization().getId();

								Integer storeId = cart.getStore().getStoreKeyId();
								Long productId = product.getProductId();

								// Get list of category names
								List<String> list = new ArrayList<>();
								if (!product.getCategories().isEmpty()) {
									list = product.getCategories().parallelStream().filter(f -> f.getStatus() == 1)
											.map(CategoryManager::getName).toList();
								}
								// With no promotion left on the line, the store's promotion lookup
								// runs again, so a new promotion can attach during a
								// recalculation.
								if (productPromotion == null) {
									Date now = new Date();
									productPromotion = productPromotionRepository
											.findPromotionsByCountryOrStateProductOrCategories(orgId, id,
													cart.getStore().getCountry(), cart.getStore().getState(),
													cart.getStore().getCity(), storeId, (short) 1, now, now, productId, list)
											.orElse(null);
								}

								if (productPromotion != null) {
									if (productPromotion.getProduct().contains(product)) {
										shoppingCartProduct.setPromotion(productPromotion);
										if (productPromotion.getPromotionPercentage() != null) {
											shoppingCartProduct.setDiscountPercentage(productPromotion.getPromotionPercentage());
										}
									} else {
										shoppingCartProduct.setPromotion(null);
									}

								} else {
									shoppingCartProduct.setPromotion(null);
								}

								shoppingCartProduct.setQuantity(quantity);

								BigDecimal quantityDecimal = BigDecimal.ZERO;

								quantityDecimal = BigDecimal.valueOf(quantity);

								if (actualSellingPrice != null) {

									shoppingCartProduct.setOrignalPrice(actualSellingPrice.setScale(2, RoundingMode.HALF_UP));
									BigDecimal discount = shoppingCartProduct.getOrignalPrice()
											.multiply(shoppingCartProduct.getDiscountPercentage()
													.divide(new BigDecimal("100")));
									logger.info("discount:" + discount);

									BigDecimal zero = new BigDecimal("0");
									BigDecimal zero1 = new BigDecimal("0.0");
									BigDecimal zero2 = new BigDecimal("0.00");

									BigDecimal scale = discount.setScale(2, RoundingMode.HALF_UP);
									if (scale.equals(zero) || scale.equals(zero1) || scale.equals(zero2)) {
										if (productPromotion != null
												&& productPromotion.getPromotionAmount() != null) {

											discount = productPromotion.getPromotionAmount().setScale(2, RoundingMode.HALF_UP);
											shoppingCartProduct
													.setPromoDiscountAmount(productPromotion.getPromotionAmount());
											shoppingCartProduct.setDiscountAmount(
													productPromotion.getPromotionAmount().setScale(2, RoundingMode.HALF_UP));
										}

									} else {

										shoppingCartProduct.setPromoDiscountAmount(scale);
									}
									BigDecimal actualSellingPriceAndDiscount = shoppingCartProduct.getOrignalPrice()
											.subtract(discount);

									logger.info("sellingPrice:" + actualSellingPriceAndDiscount);
									if (quantity != null) {
										shoppingCartProduct
												.setActualSellingPrice(actualSellingPriceAndDiscount.setScale(2, RoundingMode.HALF_UP));
									}

									BigDecimal displayAmount = actualSellingPriceAndDiscount.multiply(quantityDecimal);

									shoppingCartProduct.setDisplayAmount(displayAmount.setScale(2, RoundingMode.HALF_UP));

									// The taxable and total amounts change here; they are compared
									// with the earlier values below.
									shoppingCartProduct = taxCalculator(shoppingCartProduct, stores);

								} else {
									throw new RuntimeException("selling price should not be null");
								}

							}
							if (promotionValidTill == false) {
								isCartChange = true;
							}
							if (inStock != shoppingCartProduct.isInStock()) {
								isCartChange = true;
							}
						} else {
							// An inactive product marks its line out of stock, and its prices are
							// left as they were.
							isCartChange = true;
							shoppingCartProduct.setInStock(false);
						}

						// The taxable amount, total and original price are compared with their
						// earlier values, so a reprice that changes any of them is reported.
						if (!taxableAmount.equals(shoppingCartProduct.getTaxableAmount())) {
							isCartChange = true;
						}
						if (!cartProductTotalAmount.equals(shoppingCartProduct.getTotalAmount())) {
							isCartChange = true;
						}
						if (!actualSellingPrice.equals(shoppingCartProduct.getOrignalPrice())) {
							isCartChange = true;
						}
					} else {
						isCartChange = true;
						shoppingCartProduct.setInStock(false);
					}

					cartProductsRepository.save(shoppingCartProduct);
				}
			}

		}
		return isCartChange;
	}

	/**
	 * Fills tax fields from the line's display amount, using the rates on the store-product row.
	 * When the product's price excludes tax, tax is added on top of the display amount. When the
	 * price includes tax, the amount before tax is backed out of the display amount.
	 */
	private ShoppingCartProducts taxCalculator(ShoppingCartProducts shoppingCartProduct, OrganizationStoreEntity product) {

		shoppingCartProduct.setSpInclusiveTax(product.getProducts().getSpInclusiveTax());
		shoppingCartProduct.setCgstRate(product.getCgst());
		shoppingCartProduct.setSgstRate(product.getSgst());

		if (!product.getProducts().getSpInclusiveTax()) {

			// For an exclusive price, the display amount is the taxable base. A display of 200.00
			// with CGST 9 and SGST 9 gives 18.00 each and a total of 236.00.
			BigDecimal amountExcludingTax = shoppingCartProduct.getDisplayAmount();

			shoppingCartProduct.setTaxableAmount(amountExcludingTax.setScale(2, RoundingMode.HALF_UP));
			BigDecimal cgst = BigDecimal.ZERO;
			BigDecimal sgst = BigDecimal.ZERO;
			BigDecimal igst = BigDecimal.ZERO;
			BigDecimal tax2 = BigDecimal.ZERO;

			if (product.getCgst() != null) {

				// The tax is computed in double arithmetic, then wrapped in BigDecimal and rounded
				// to two places when stored.
				cgst = BigDecimal.valueOf((product.getCgst() * amountExcludingTax.doubleValue()) / 100);

			}
			if (product.getSgst() != null) {

				sgst = BigDecimal.valueOf((product.getSgst() * amountExcludingTax.doubleValue()) / 100);
			}

			// The total adds the unrounded tax amounts before the final rounding.
			BigDecimal totalAmount = cgst.add(sgst).add(amountExcludingTax);
			BigDecimal cgstAmountScale = cgst.setScale(2, RoundingMode.HALF_UP);
			BigDecimal sgstAmountScale = sgst.setScale(2, RoundingMode.HALF_UP);

			shoppingCartProduct.setCgstAmount(cgstAmountScale.doubleValue());
			shoppingCartProduct.setSgstAmount(sgstAmountScale.doubleValue());

			shoppingCartProduct.setTotalAmount(totalAmount.setScale(2, RoundingMode.HALF_UP));

		} else {
			BigDecimal cgst = BigDecimal.ZERO;
			BigDecimal sgst = BigDecimal.ZERO;
			BigDecimal igst = BigDecimal.ZERO;
			BigDecimal tax2 = BigDecimal.ZERO;

			if (product.getCgst() != null) {
				// In this branch, the rates become fractions and are summed with the two other tax
				// terms, which are zero.
				cgst = BigDecimal.valueOf(product.getCgst() / 100);
			}
			if (product.getSgst() != null) {
				sgst = BigDecimal.valueOf(product.getSgst() / 100);
				logger.info("sgst:" + sgst);

			}

			BigDecimal bigDecimal = new BigDecimal("1.00");
			BigDecimal added = cgst.add(sgst).add(igst).add(tax2);
			logger.info("added:" + added);

			BigDecimal displayAmountScale = shoppingCartProduct.getDisplayAmount().setScale(2, RoundingMode.HALF_UP);
			logger.info("added:" + added);

			// Price includes tax: taxable amount = display amount / (1 + total tax rate)
			added = added.add(BigDecimal.ONE);
			// The taxable amount is rounded to two places during the division. The tax amounts
			// below are then recomputed from it.
			BigDecimal amountExcludingTax = displayAmountScale.divide(added, 2, RoundingMode.HALF_UP);

			logger.info("TaxableAmount:" + amountExcludingTax);
			shoppingCartProduct.setTaxableAmount(amountExcludingTax.setScale(2, RoundingMode.HALF_UP));
			// The stored total is the display amount itself. Taxable plus the rounded taxes can
			// therefore differ from it by a cent.
			shoppingCartProduct.setTotalAmount(shoppingCartProduct.getDisplayAmount().setScale(2, RoundingMode.HALF_UP));

			BigDecimal cgstAmount = BigDecimal.ZERO;
			BigDecimal sgstAmount = BigDecimal.ZERO;
			BigDecimal igstAmount = BigDecimal.ZERO;
			BigDecimal tax2Amount = BigDecimal.ZERO;

			if (product.getCgst() != null) {

				cgstAmount = BigDecimal.valueOf((product.getCgst() * amountExcludingTax.doubleValue()) / 100);

			}
			if (product.getSgst() != null) {

				sgstAmount = BigDecimal.valueOf((product.getSgst() * amountExcludingTax.doubleValue()) / 100);
			}

			BigDecimal cgstAmountScale = cgstAmount.setScale(2, RoundingMode.HALF_UP);
			BigDecimal sgstAmountScale = sgstAmount.setScale(2, RoundingMode.HALF_UP);
			BigDecimal igstAmountScale = igstAmount.setScale(2, RoundingMode.HALF_UP);
			BigDecimal tax2AmountScale = tax2Amount.setScale(2, RoundingMode.HALF_UP);

			// Set the tax amounts
			shoppingCartProduct.setCgstAmount(cgstAmountScale.doubleValue());
			shoppingCartProduct.setSgstAmount(sgstAmountScale.doubleValue());
			shoppingCartProduct.setIgstAmount(igstAmountScale.doubleValue());
			shoppingCartProduct.setTax2Amount(tax2AmountScale.doubleValue());
		}
		return shoppingCartProduct;
	}

	/**
	 * Returns one ordered map per line of the current cart, sorted by creation time. Each map
	 * holds stock, quantities, prices, discounts, a thumbnail URL and up to three category slots.
	 * With no valid cart, it returns an empty list.
	 */
	@Override
	public List<Map<String, Object>> getShoppingCart(Integer userKeyId, Integer storeKeyId) {
		User user = userRepository.findById(userKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("User not found with id: " + userKeyId));

		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		Optional<User> userToken = userRepository.findByMobileNumber(username);

		if (!user.equals(userToken.get())) {
			throw new BadCredentialsException(
					"Access denied: The provided credentials do not match the user associated with this token.");
		}

		List<Map<String, Object>> mapList = new ArrayList<>();
		ShoppingCart cart = shoppingCartRepository.findLatestValidCart(user.getUserKeyId(), storeKeyId, new Date())
				.orElse(null);

		if (cart == null) {
			return mapList;
		}

		// Sorting on the parallel stream still collects the lines in ascending creation order.
		List<ShoppingCartProducts> shoppingCartProducts = cartProductsRepository.findByShoppingCart(cart)
				.parallelStream().sorted(Comparator.comparing(ShoppingCartProducts::getCreatedOn)).collect(Collectors.toList());

		if ((shoppingCartProducts != null && !shoppingCartProducts.isEmpty())) {

			int size = shoppingCartProducts.size();
			String displayNameCategory1 = null;
			String displayNameCategory2 = null;
			String displayNameCategory3 = null;

			for (ShoppingCartProducts products : shoppingCartProducts) {
				OrganizationStoreEntity stores = organizationStoreEntityRepository
						.findByStoreAndProducts(products.getShoppingCart().getStore().getStoreKeyId(),
								products.getProduct().getProductId())
						.orElseThrow(() -> new ResourceNotFoundException(
								"Sorry, this product is not available in Our Stores."));
				Map<String, Object> map = new LinkedHashMap<>();

				// Both quantity and availableQty report the store's stock; userAddedQty is the
				// cart quantity.
				map.put("quantity", stores.getQuantity());
				map.put("isUserAdded", true);
				map.put("userAddedQty", products.getQuantity());
				map.put("productKeyId", products.getProduct().getProductId());
				map.put("productName", products.getProduct().getProductName());
				String imageURL1;
				List<ProductImage> productImages = products.getProduct().getProductImages();
				if (productImages != null && !productImages.isEmpty()) {
					// Only the file name of the first product image is kept. It is appended to the
					// thumbnail base URL, and a fallback image name is used when the product has
					// no images.
					imageURL1 = productImages.get(0).getImageUrl();
				} else {
					imageURL1 = "https://api.shop.example/images/profile/no_image_available.png";
				}
				if (imageURL1 != null && !imageURL1.isEmpty()) {
					String filename = imageURL1.substring(imageURL1.lastIndexOf("/") + 1);
					map.put("imageURL1", "https://api.shop.example/images/thumbnail/" + filename);
				} else {
					map.put("imageURL1", imageURL1);
				}
				map.put("productDescription", products.getProduct().getProductDescription());

				map.put("availableQty", stores.getQuantity());
				map.put("isInStock", products.isInStock());

				// An absent promotion or discount is sent as the integer 0 rather than omitted.
				if (products.getPromotion() != null) {
					map.put("promotionKeyId", products.getPromotion().getPromotionId());
				}else {
					map.put("promotionKeyId", 0);
				}
				if (products.getDiscountPercentage() != null) {
					map.put("discountPercentage", products.getDiscountPercentage());
				}else {
					map.put("discountPercentage", 0);
				}
				if (products.getDiscountAmount() != null) {
					map.put("discountAmount", products.getDiscountAmount());
				}else {
					map.put("discountAmount", 0);
				}
				map.put("originalPrice", products.getOrignalPrice().setScale(2, RoundingMode.HALF_UP));

				map.put("sellingPrice", products.getActualSellingPrice().setScale(2, RoundingMode.HALF_UP));
				map.put("totalAmount", products.getDisplayAmount().setScale(2, RoundingMode.HALF_UP));

				map.put("cartKeyId", products.getShoppingCart().getCartKeyId());

				// Initialize a counter for keys
				List<CategoryManager> categories = products.getProduct().getCategories();

				int category = 0;

				// The brand, when present, takes slot 1 with the label "Brand", and categories
				// fill the slots after it up to slot 3.
				if (products.getProduct().getBrand() != null) {
					map.put("category" + (category + 1), products.getProduct().getBrand().getName());
					map.put("displayNameCategory" + (category + 1), "Brand");
					category++;
				}

				for (int i = 0; i < categories.size() && category < 3; i++, category++) {
					// A category with a null name or label still uses up its slot without writing
					// keys. The trailing loop starts after it, so that slot's keys are absent.
					if (categories.get(i).getName() != null && categories.get(i).getLabel() != null) {
						map.put("category" + (category + 1), categories.get(i).getName());
						map.put("displayNameCategory" + (category + 1), categories.get(i).getLabel());
					}
				}

				// Unused slots up to 3 are written with null values, so clients see a fixed key
				// set.
				for (int i = category; i < 3; i++) {
					map.put("category" + (i + 1), null);
					map.put("displayNameCategory" + (i + 1), null);
				}

				mapList.add(map);
			}
		} else {
			// A valid cart with no lines has its coupon removed and its coupon amount reset to
			// zero.
			cart.setCouponAmount(new BigDecimal(0));
			cart.setCoupons(null);
			shoppingCartRepository.save(cart);
		}
		return mapList;
	}

	/**
	 * Returns the cart's payable value and line count. An empty or missing cart gives the integer
	 * 0 for both.
	 */
	@Override
	public Map<String, Object> getShoppingCartSummary(Integer userKeyId, Integer storeKeyId) {

		User user = userRepository.findById(userKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("User not found with id: " + userKeyId));

		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		Optional<User> userToken = userRepository.findByMobileNumber(username);

		if (!user.equals(userToken.get())) {
			throw new BadCredentialsException(
					"Access denied: The provided credentials do not match the user associated with this token.");
		}
		ShoppingCart cart = shoppingCartRepository.findLatestValidCart(user.getUserKeyId(), storeKeyId, new Date())
				.orElse(null);

		Map<String, Object> cartSummary = new HashMap<>();
		if (cart == null) {
			cartSummary.put("totalCartValue", 0);
			cartSummary.put("itemCount", 0);
			return cartSummary;
		}

		BigDecimal couponAmount = cart.getCouponAmount();
		if (couponAmount == null) {
			BigDecimal bigDecimal = new BigDecimal("0.00");
			couponAmount = bigDecimal;
		}
		List<ShoppingCartProducts> shoppingCartProducts = cartProductsRepository.findByShoppingCart(cart);

		if (shoppingCartProducts != null && !shoppingCartProducts.isEmpty()) {
			BigDecimal totalCartValue = BigDecimal.ZERO;
			// The item count counts every line row, in stock or not, rather than units.
			int itemCount = shoppingCartProducts.size();

			for (ShoppingCartProducts products : shoppingCartProducts) {
				// Only in-stock lines with a total and quantity add to the value. Lines of 236.00
				// and 50.00 in stock, 20.00 out of stock and a 10.00 coupon give 276.00 with
				// itemCount 3.
				if (products.isInStock()) {
					BigDecimal totalAmount = products.getTotalAmount();
					Integer quantity = products.getQuantity();
					if (totalAmount != null && quantity != null) {
						totalCartValue = totalCartValue.add(totalAmount);
					}
				}

			}

			BigDecimal subtract = totalCartValue.subtract(couponAmount);
			BigDecimal scale = subtract.setScale(2, RoundingMode.HALF_UP);
			cartSummary.put("totalCartValue", scale);
			cartSummary.put("itemCount", itemCount);
			return cartSummary;
		} else {
			cartSummary.put("totalCartValue", 0);
			cartSummary.put("itemCount", 0);

			return cartSummary;
		}

	}

	private List<Map<String, Object>> getCartDetails(List<ShoppingCartProducts> shoppingCartProducts) {
		List<Map<String, Object>> cartDetails = new ArrayList<>();

		for (ShoppingCartProducts products : shoppingCartProducts) {
			Map<String, Object> cartDetail = new HashMap<>();

			cartDetails.add(cartDetail);
		}

		return cartDetails;
	}

	/**
	 * Records a payment for a cart: it re-checks the coupon, sets the cart's coupon amount, and
	 * saves a payment transaction for the in-stock total minus the coupon. It throws when the cart
	 * has no lines.
	 */
	@Override
	public PaymentDto processPayment(int cartKeyId, PaymentDto paymentDto) {

		ShoppingCart shoppingCart = shoppingCartRepository.findById(cartKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("cart not found" + cartKeyId));

		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		Optional<User> userToken = userRepository.findByMobileNumber(username);

		// Ownership is checked against the cart's user, so only the cart owner can pay for it.
		if (!shoppingCart.getUser().equals(userToken.get())) {
			throw new BadCredentialsException(
					"Access denied: The provided credentials do not match the user associated with this token.");
		}

		OrganizationStoreCoupons coupons = null;
		if (shoppingCart.getCoupons() != null) {
			coupons = shoppingCart.getCoupons();
			// A coupon that is deleted, has status 0 or has passed its end date is ignored for
			// this payment.
			if (coupons.isDeleted() || coupons.getCouponStatus() == 0 || coupons.getCouponEndDate().before(new Date())) {
				coupons = null;
			}
		}
		List<ShoppingCartProducts> shoppingCartProducts = cartProductsRepository.findByShoppingCart(shoppingCart);
		if (shoppingCartProducts != null && !shoppingCartProducts.isEmpty()) {

			Map<Long, Map<String, Object>> productsMap = new HashMap<>();
			BigDecimal totalCartValue = BigDecimal.ZERO;
			BigDecimal discount = BigDecimal.ZERO;

			for (ShoppingCartProducts products : shoppingCartProducts) {
				if (products.isInStock()) {
					BigDecimal totalAmount = products.getTotalAmount();
					Integer quantity = products.getQuantity();
					totalCartValue = totalCartValue.add(totalAmount);
					discount = discount.add(products.getDiscountAmount());
				}
			}
			logger.info("totalCartValue-" + totalCartValue);

			BigDecimal bigDecimal = new BigDecimal("0.00");
			BigDecimal totalCoupon = bigDecimal;
			BigDecimal couponPercentage = bigDecimal;
			BigDecimal couponAmount = bigDecimal;

			if (coupons != null && coupons.isBillAmountBased()) {
				// A bill-amount coupon applies only when the in-stock total lies within its from
				// and to bounds, both inclusive.
				if (totalCartValue.compareTo(coupons.getBillAmountFrom()) >= 0
						&& totalCartValue.compareTo(coupons.getBillAmountTo()) <= 0) {

					BigDecimal amount = coupons.getCouponAmount();
					BigDecimal percentage = coupons.getCouponPercentage();
					if (percentage != null) {

						couponPercentage = percentage;
						logger.info("couponPercentage-" + couponPercentage);
					}

					if (amount != null) {

						couponAmount = amount;
						logger.info("couponAmount-" + couponAmount);
					}
				}
			}

			if (coupons != null && !coupons.isBillAmountBased()) {

				BigDecimal amount = coupons.getCouponAmount();
				BigDecimal percentage = coupons.getCouponPercentage();
				if (percentage != null) {

					couponPercentage = percentage;
					logger.info("couponPercentage-" + couponPercentage);
				}

				if (amount != null) {

					couponAmount = amount;
					logger.info("couponAmount 2-" + couponAmount);

				}
			}

			// A non-zero flat coupon amount takes precedence over the percentage. With no flat
			// amount, a 500.00 total at 10% gives a coupon of 50.00.
			if (!couponAmount.equals(bigDecimal)) {
				logger.info("totalCoupon -");
				totalCoupon = couponAmount;
				logger.info("totalCoupon -" + totalCoupon);
			} else {
				logger.info("totalCoupon 2-");
				totalCoupon = totalCartValue
						.multiply(couponPercentage.divide(new BigDecimal("100")));
				logger.info("totalCoupon 2-" + totalCoupon);

			}

			// A coupon worth nothing after rounding is detached from the cart.
			if (totalCoupon.setScale(2, RoundingMode.HALF_UP).equals(bigDecimal)
					|| totalCoupon.equals(BigDecimal.ZERO)) {
				coupons = null;
			}
			System.out.println(totalCoupon);
			shoppingCart.setCoupons(coupons);
			shoppingCart.setCouponAmount(totalCoupon.setScale(2, RoundingMode.HALF_UP));
			PaymentTransaction orderPayment = new PaymentTransaction();

			orderPayment.setCreatedAt(LocalDateTime.now());
			orderPayment.setTransactionDate(LocalDateTime.now());
			orderPayment.setStatus((short) 1);
			orderPayment.setStore(shoppingCart.getStore());
			orderPayment.setUser(userToken.get());
			orderPayment.setOrderPaymentId("1");
			orderPayment.setMethodType(paymentDto.getPaymentType());
			if (shoppingCart.getCouponAmount() != null) {

				couponAmount = shoppingCart.getCouponAmount();
			}

			// The charged amount is the in-stock total minus the rounded coupon. In the example,
			// that is 450.00.
			orderPayment.setAmount(totalCartValue.subtract(shoppingCart.getCouponAmount()).setScale(2, RoundingMode.HALF_UP));
			// A fresh 13-character payment id is generated for each call.
			orderPayment.setPaymentId(generateRandomString(13));

			// The payment is credited to the store's merchant when the store is marked as
			// merchant-run, else to its organization.
			orderPayment.setOrganization(shoppingCart.getStore().isMerchantIn() ? shoppingCart.getStore().getMerchantId()
					: shoppingCart.getStore().getOrganization());
			// The transaction is saved first, so the cart can hold the saved transaction.
			shoppingCart.setPaymentTransaction(paymentTransactionRepo.save(orderPayment));

			shoppingCartRepository.save(shoppingCart);

			paymentDto.setCartKeyId(cartKeyId);
			paymentDto.setStatus(1);
			paymentDto.setMessage("Payment Successfull");
			return paymentDto;
		} else {
			throw new EntityNotFoundException("Shopping cart products are empty");
		}

	}

	/**
	 * Builds the bill for a cart from its in-stock lines: total, taxable amount, SGST and CGST
	 * sums, and the coupon effect. It saves the resulting coupon state on the cart.
	 */
	@Override
	public CartBillDTO getBillOfCart(Integer cartKeyId) {
		ShoppingCart cart = shoppingCartRepository.findById(cartKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("Shopping Cart not found"));
		User cartUser = cart.getUser();
		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		// Unlike the other methods, an unknown mobile number here raises
		// ResourceNotFoundException.
		User currentUser = userRepository.findByMobileNumber(username)
				.orElseThrow(() -> new ResourceNotFoundException("User not found"));
		if (!cartUser.equals(currentUser)) {
			throw new BadCredentialsException(
					"Access denied: The provided credentials do not match the user associated with this token.");
		}
		OrganizationStoreCoupons coupons = cart.getCoupons();
		Date now = new Date();
		if (coupons != null) {
			if (coupons.isDeleted() || coupons.getCouponStatus() == 0 || coupons.getCouponEndDate().before(now)) {
				coupons = null;
			}
		}

		List<ShoppingCartProducts> cartProducts = cartProductsRepository.findByShoppingCart(cart);
		if (cartProducts == null || cartProducts.isEmpty()) {
			throw new EntityNotFoundException("Shopping cart products are empty");
		}
		BigDecimal totalCartValue = BigDecimal.ZERO;
		BigDecimal taxableAmount = BigDecimal.ZERO;
		BigDecimal tax1Value = BigDecimal.ZERO;
		BigDecimal tax2Value = BigDecimal.ZERO;
		int itemCount = 0;
		for (ShoppingCartProducts product : cartProducts) {
			if (product.isInStock()) {
				totalCartValue = totalCartValue.add(product.getTotalAmount());

				itemCount += product.getQuantity();
				taxableAmount = taxableAmount.add(product.getTaxableAmount());
				// SGST sums into tax1 and CGST sums into tax2, matching the display names set at
				// the end.
				tax1Value = tax1Value.add(BigDecimal.valueOf(product.getSgstAmount()));
				tax2Value = tax2Value.add(BigDecimal.valueOf(product.getCgstAmount()));
			}
		}
		taxableAmount = taxableAmount.setScale(2, RoundingMode.HALF_UP);
		BigDecimal couponDiscount = BigDecimal.ZERO;
		BigDecimal couponPercentage = BigDecimal.ZERO;
		BigDecimal couponAmount = BigDecimal.ZERO;
		// The coupon's configured amount and percentage are read before the bill-range check, so
		// the DTO still reports them when the coupon is dropped for being out of range.
		if (coupons != null) {
			couponPercentage = coupons.getCouponPercentage() != null ? coupons.getCouponPercentage()
					: BigDecimal.ZERO;
			couponAmount = coupons.getCouponAmount() != null ? coupons.getCouponAmount() : BigDecimal.ZERO;
			if (coupons.isBillAmountBased()) {
				if ((totalCartValue.compareTo(coupons.getBillAmountFrom()) < 0)
						|| (totalCartValue.compareTo(coupons.getBillAmountTo()) > 0)) {
					coupons = null;
				}
			}

			if (coupons != null) {
				// A positive flat amount wins. Otherwise the percentage is taken to four places:
				// 236.00 at 10% gives 23.60, and the pay amount becomes 212.40.
				if (couponAmount.compareTo(BigDecimal.ZERO) > 0) {
					couponDiscount = couponAmount;
				} else {
					couponDiscount = totalCartValue
							.multiply(couponPercentage.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP));
					couponDiscount = couponDiscount.setScale(2, RoundingMode.HALF_UP);
				}
			}
		}
		// A zero discount clears the coupon, so the bill shows no coupon applied.
		if(couponDiscount.compareTo(BigDecimal.ZERO) == 0) {
			coupons = null;
		}

		cart.setCoupons(coupons);

		cart.setCouponAmount(couponDiscount.setScale(2, RoundingMode.HALF_UP));

		// The saved cart's coupon state drives the coupon fields below, so the bill matches what
		// was stored.
		ShoppingCart savedCart = shoppingCartRepository.save(cart);

		CartBillDTO billDTO = new CartBillDTO();
		billDTO.setBill(totalCartValue.setScale(2, RoundingMode.HALF_UP));
		billDTO.setTaxableAmount(taxableAmount);
		if (savedCart.getCoupons() != null) {
			billDTO.setCouponName(savedCart.getCoupons().getCouponName());
			billDTO.setIsCouponApplied(true);
		} else {
			billDTO.setCouponName(null);
			billDTO.setIsCouponApplied(false);
		}
		billDTO.setCouponOffer(savedCart.getCouponAmount());
		billDTO.setCouponOffAmount(couponAmount);
		billDTO.setCouponOffPercentage(couponPercentage);
		billDTO.setPayAmount(totalCartValue.subtract(savedCart.getCouponAmount()).setScale(2, RoundingMode.HALF_UP));
		BigDecimal sgstScaled = tax1Value.setScale(2, RoundingMode.HALF_UP);
		BigDecimal cgstScaled = tax2Value.setScale(2, RoundingMode.HALF_UP);
		// A tax label and value are sent only when that tax sums to a non-zero amount; otherwise
		// both are null.
		billDTO.setTax1DisplayName(sgstScaled.compareTo(BigDecimal.ZERO) != 0 ? "SGST" : null);
		billDTO.setTax1Value(sgstScaled.compareTo(BigDecimal.ZERO) != 0 ? sgstScaled : null);
		billDTO.setTax2DisplayName(cgstScaled.compareTo(BigDecimal.ZERO) != 0 ? "CGST" : null);
		billDTO.setTax2Value(cgstScaled.compareTo(BigDecimal.ZERO) != 0 ? cgstScaled : null);

		return billDTO;
	}

	/**
	 * Builds a string of the given length from upper- and lower-case letters and digits, each
	 * character chosen by java.util.Random. A length of 0 returns an empty string.
	 */
	public static String generateRandomString(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder stringBuilder = new StringBuilder();
		Random random = new Random();

		for (int i = 0; i < length; i++) {
			int randomIndex = random.nextInt(chars.length());
			stringBuilder.append(chars.charAt(randomIndex));
		}

		return stringBuilder.toString();
	}

}
