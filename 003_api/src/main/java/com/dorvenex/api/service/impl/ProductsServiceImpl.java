/*
 * Turns a barcode scan in a store into a priced product view, and also lists similar products and
 * updates product price and stock. The barcode lookup gives a productKeyId, which the detail scan
 * then uses. The detail scan checks that the store link, the store and the product are active,
 * caps the quantity at stock, and finds the signed-in user's current cart. It then resolves a
 * promotion, works out the prices and hands the results to the builders, which fill string-keyed
 * maps. The only shared state is the injected repositories, so no data passes between requests.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.ProductDTO;
import com.dorvenex.api.dto.ProductScanDto;
import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreEntity;
import com.dorvenex.api.entity.ProductImage;
import com.dorvenex.api.entity.ProductPromotion;
import com.dorvenex.api.entity.ProductVideo;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.entity.ShoppingCart;
import com.dorvenex.api.entity.ShoppingCartProducts;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.OrganizationStoreEntityRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.ProductPromotionRepository;
import com.dorvenex.api.repo.ProductsRepository;
import com.dorvenex.api.repo.SessionHistoryRepository;
import com.dorvenex.api.repo.ShoppingCartProductsRepository;
import com.dorvenex.api.repo.ShoppingCartRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.service.ProductsService;

import jakarta.persistence.EntityNotFoundException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

/**
 * Spring keeps one instance of this class; its fields are only repository references.
 */
@Service
public class ProductsServiceImpl implements ProductsService {


	@Autowired
	private ProductsRepository productsRepository;

	@Autowired
	private OrganizationStoreRepository organizationStoreRepository;

	@Autowired
	private ShoppingCartRepository shoppingCartRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private ProductPromotionRepository productPromotionRepository;

	@Autowired
	private ShoppingCartProductsRepository cartProductsRepository;

	@Autowired
	private SessionHistoryRepository historyRepository;

	@Autowired
	private OrganizationStoreEntityRepository organizationStoreEntityRepository;



	private Products convertToEntity(ProductDTO productDTO) {
		Products product = new Products();

		return product;
	}


	@Override
	public Map<String, Object> scanProductsByBarcode(String barcode, Integer storeKeyId) {
		// The store id is checked before the barcode, so a call with both values null reports the
		// store message.
		if (storeKeyId == null) {
			throw new ResourceNotFoundException(
					"Sorry, the store you are looking for is currently unavailable. Please try again later.");
		}

		if (barcode == null) {
			throw new ResourceNotFoundException(
					"Sorry, we couldn't find any product associated with the scanned barcode. Please make sure you've scanned the correct barcode.");
		}

		OrganizationStoreEntity stores = organizationStoreEntityRepository.findByProductsBarCodeAndStore(barcode,
				storeKeyId);
		// The null check comes first and short-circuits, so the status getters are only read on a
		// found link. Both the store-product link and the product must have status 1, or the
		// caller gets the same not-available message.
		if (stores == null || !stores.getStatus().equals((short) 1) || !stores.getProducts().getStatus().equals((short) 1)) {
			throw new ResourceNotFoundException("Sorry, this product is not available in Our Stores.");
		}

		// The map gives status 1 and the product id that the caller passes to
		// scanProductByBarcode.
		Map<String, Object> map = new HashMap<>();
		map.put("status", 1);
		map.put("message", "success");
		map.put("productKeyId", stores.getProducts().getProductId());

		return map;
	}

	@Override
	public Map<String, List<?>> scanProductByBarcode(long productKeyId, Integer storeKeyId, Integer quantity, Integer promotionKeyId) {

		// A null quantity becomes 0, which means the product is only viewed and the total is zero.
		// A null promotion becomes 0, which means no promotion was asked for.
		quantity = (quantity == null) ? 0 : quantity;
		promotionKeyId = (promotionKeyId == null) ? 0: promotionKeyId;
		int displayQuantity = quantity;


		// Looks up the store-product link for this exact store and product; if there is none,
		// ResourceNotFoundException is thrown.
		OrganizationStoreEntity storeEntity = organizationStoreEntityRepository
				.findByStoreAndProducts(storeKeyId, productKeyId).orElseThrow(
						() -> new ResourceNotFoundException("Sorry, this product is not available in Our Stores."));
		Map<String, List<?>> response = new HashMap<String, List<?>>();
		OrganizationStore organizationStore = storeEntity.getStore();
		Products scannedProduct = storeEntity.getProducts();

		// The link, the store and the product must each have status 1; any other value gives the
		// not-available error.
		if (!storeEntity.getStatus().equals((short) 1) || !(organizationStore.getStatus() == (short) 1) || !(storeEntity.getProducts().getStatus()==(short)1)) {
			throw new ResourceNotFoundException("Sorry, this product is not available in Our Stores.");
		}

		// Check if product is available
		Integer availableQty = storeEntity.getQuantity();

		// Stock that is null, zero or negative is rejected, even when the requested quantity is 0.
		if (availableQty == null || availableQty <= 0) {
			throw new ResourceNotFoundException("The product is unavailable in the store. Please check back later.");
		}

		// Adjust quantity based on availability
		if (quantity > availableQty) {
			// For example, a request for 5 with 3 in stock becomes 3, and 3 is used for both the
			// total and displayQuantity.
			quantity = availableQty; // Adjust quantity to available quantity
		}

		displayQuantity = quantity;

		// Takes the username from the authenticated principal and uses it as a mobile number to
		// find the user.
		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		User user = userRepository.findByMobileNumber(username)
				.orElseThrow(() -> new ResourceNotFoundException("User not found."));
		// Takes the latest cart that is valid at this moment for this user and store. With no
		// cart, cart fields fall back to defaults later.
		ShoppingCart cart = shoppingCartRepository
				.findLatestValidCart(user.getUserKeyId(), storeKeyId, new Date())
				.orElse(null);

		// The cart line for this product, if any; with no cart the lookup is skipped.
		Optional<ShoppingCartProducts> cartProductOpt = (cart != null)
				? cartProductsRepository.findByCartKeyIdAndProductKeyId(cart.getCartKeyId(), productKeyId)
				: Optional.empty();
		// When no promotion was asked for, the promotion stored on the cart line is reused, so the
		// price matches what was added to the cart.
		if (promotionKeyId.equals(0)) {
			if (cartProductOpt.isPresent() && cartProductOpt.get().getPromotion() != null) {
				promotionKeyId = cartProductOpt.get().getPromotion().getPromotionId();
			}
		}

		// The base price comes from the store-specific link, not from the product.
		BigDecimal originalPrice = storeEntity.getSellingPrice();

		// determine promotion: first check explicit promotionKeyId, then fall back to
		// a product or category promotion
		ProductPromotion productPromotion = resolveProductPromotion(promotionKeyId, scannedProduct, organizationStore,
				storeEntity);

		BigDecimal discountPercentage = (productPromotion != null && productPromotion.getPromotionPercentage() != null)
				? productPromotion.getPromotionPercentage()
				: BigDecimal.ZERO;

		BigDecimal discountAmount = (productPromotion != null && productPromotion.getPromotionAmount() != null)
				? productPromotion.getPromotionAmount()
				: BigDecimal.ZERO;


		// if percentage provided (non-zero) use it, else use amount
		BigDecimal discount = discountPercentage.compareTo(BigDecimal.ZERO) > 0
				? originalPrice.multiply(discountPercentage.divide(new BigDecimal("100")))
				: discountAmount;

		// A non-zero percentage takes precedence over the amount. Dividing by 100 always ends
		// exactly, so the unbounded BigDecimal divide cannot throw here. For example, at 200.00:
		// 15% gives 200 × 0.15 = 30, so 170.00; an amount of 25 with no percentage gives 175.00.
		BigDecimal sellingPrice = originalPrice.subtract(discount);

		// For example, 170.00 × 3 = 510.00. A quantity of 0 gives a total of zero.
		BigDecimal total = (quantity > 0) ? sellingPrice.multiply(BigDecimal.valueOf(quantity)) : BigDecimal.ZERO;

		// displayQuantity is the capped quantity, so the client sees what can actually be bought.
		List<Map<String, Object>> productDetails = buildProductDetails(scannedProduct, storeEntity, cart,
				cartProductOpt.orElse(null), displayQuantity, sellingPrice, total, originalPrice, productPromotion);
		response.put("productDetails", productDetails);

		// Images and videos go under their own keys next to productDetails, each as a list of
		// maps.
		response.put("image", buildImageList(scannedProduct));
		response.put("video", buildVideoList(scannedProduct));

		return response;
	}

	/**
	 * Resolve promotion by explicit promotionKeyId or fall back to a product or category promotion.
	 */
	private ProductPromotion resolveProductPromotion(Integer promotionKeyId,
													 Products scannedProduct,
													 OrganizationStore organizationStore,
													 OrganizationStoreEntity storeEntity) {

		// One timestamp is taken so that the validity check and the fallback query use the same
		// moment.
		ProductPromotion productPromotion = null;
		Date now = new Date();

		// 1) If explicit promotionKeyId provided (non-zero), fetch & validate
		if (!promotionKeyId.equals(0)) {
			// An explicit id that is missing, or that has status -1, throws. An id outside its
			// validity window only becomes null, so the fallback search below runs.
			productPromotion = productPromotionRepository.findById(promotionKeyId)
					.orElseThrow(() -> new ResourceNotFoundException("Promotion not found with id: " + promotionKeyId));

			// check status and validity window
			if (productPromotion.getStatus() == (short) -1) {
				throw new ResourceNotFoundException("Promotion not found with id: " + promotionKeyId);
			}
			if (productPromotion.getValidTill().before(now) || productPromotion.getValidFrom().after(now)) {
				// not valid now -> treat as no promotion
				productPromotion = null;
			}
		}

		// 2) Fallback: lookup product / category promotions
		// prepare categories list (names of active categories)
		List<String> activeCategories = scannedProduct.getCategories()
				.parallelStream()
				.filter(c -> c.getStatus() == 1)
				.map(CategoryManager::getName)
				.toList();

		// organization/merchant ids used by repository method
		Integer orgId = organizationStore.getOrganization().getId();
		// Uses the merchant id when the store has a merchant, otherwise the organization id again.
		Integer merchantOrOrgId = organizationStore.getMerchantId() != null
				? organizationStore.getMerchantId().getId()
				: organizationStore.getOrganization().getId();
		organizationStore.getStoreKeyId();
		Long productId = scannedProduct.getProductId();

		// Queries for an active product or category promotion that is valid now, matching this
		// product id or one of its active category names. This runs only when no explicit
		// promotion survived.
		if (productPromotion == null) {
			productPromotion = productPromotionRepository
					.findPromotionByProductOrCategory(orgId, merchantOrOrgId, (short) 1, now, now, productId, activeCategories)
					.orElse(null);
		}

		// May return null, which callers treat as no discount.
		return productPromotion;
	}

	/**
	 * Returns a one-element list holding a single map of the product, price, cart and category
	 * fields.
	 */
	private List<Map<String, Object>> buildProductDetails(Products product, OrganizationStoreEntity storeEntity,
														  ShoppingCart cart, ShoppingCartProducts cartProduct, int displayQuantity, BigDecimal sellingPrice,
														  BigDecimal total, BigDecimal originalPrice, ProductPromotion productPromotion) {
		Map<String, Object> details = new HashMap<>();
		details.put("id", product.getProductId());
		details.put("name", product.getProductName());
		details.put("productDescription", product.getProductDescription());


		details.put("availableQty", storeEntity.getQuantity());
		details.put("displayQuantity", displayQuantity);
		// The prices are rounded to two decimals HALF_UP, so 169.995 becomes 170.00.
		details.put("sellingPrice", sellingPrice.setScale(2, RoundingMode.HALF_UP));
		details.put("totalAmount", total.setScale(2, RoundingMode.HALF_UP));
		details.put("originalPrice", originalPrice.setScale(2, RoundingMode.HALF_UP));



		// cartKeyId is 0 when the user has no valid cart in this store.
		if (cart != null) {
			details.put("cartKeyId", (cart.getCartKeyId()));
		} else {
			details.put("cartKeyId",  0);
		}

		// For an item already in the cart, the promotion id and discount fields come from the
		// stored cart line as saved. Otherwise they come from the resolved promotion, rounded to
		// two decimals.
		if (cartProduct != null) {
			details.put("isUserAdded", true);
			details.put("userAddedQty", cartProduct.getQuantity());
			details.put("promotionKeyId", cartProduct.getPromotion() != null
					? cartProduct.getPromotion().getPromotionId().intValue()
					: 0);
			details.put("discountPercentage", cartProduct.getDiscountPercentage() != null
					? cartProduct.getDiscountPercentage()
					: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			details.put("discountAmount", cartProduct.getDiscountAmount() != null
					? cartProduct.getDiscountAmount()
					: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
		} else {
			details.put("isUserAdded", false);
			details.put("userAddedQty", 0);
			details.put("promotionKeyId", productPromotion != null ? productPromotion.getPromotionId().intValue() : 0);
			details.put("discountPercentage",
					(productPromotion != null && productPromotion.getPromotionPercentage() != null)
							? productPromotion.getPromotionPercentage().setScale(2, RoundingMode.HALF_UP)
							: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
			details.put("discountAmount",
					(productPromotion != null && productPromotion.getPromotionAmount() != null)
							? productPromotion.getPromotionAmount().setScale(2, RoundingMode.HALF_UP)
							: BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP));
		}

		// Brand first, then labelled categories, at most three in total
		List<Map.Entry<String, String>> categoryPairs =
				Stream.concat(
								product.getBrand() != null
										? Stream.of(new AbstractMap.SimpleEntry<>("Brand", product.getBrand().getName()))
										: Stream.empty(),
								product.getCategories().stream()
										.filter(cat -> cat.getName() != null && cat.getLabel() != null)
										.map(cat -> new AbstractMap.SimpleEntry<>(cat.getLabel(), cat.getName()))
						)
						.limit(3)
						.collect(Collectors.toList());

		// Always writes category1–3 and displayNameCategory1–3. For example, a brand plus one
		// labelled category gives category1 = brand name, displayNameCategory1 = "Brand",
		// category2 and its label from the category, and category3 = null.
		IntStream.range(0, 3).forEach(i -> {
			details.put("category" + (i + 1), i < categoryPairs.size() ? categoryPairs.get(i).getValue() : null);
			details.put("displayNameCategory" + (i + 1), i < categoryPairs.size() ? categoryPairs.get(i).getKey() : null);
		});

		// The list is immutable.
		return List.of(details);
	}



	/**
	 * Builds at most ten images, with 1-based ids that match their position in the product's image
	 * list.
	 */
	private List<Map<String, Object>> buildImageList(Products product) {
		List<Map<String, Object>> imageList = new ArrayList<>();

		int totalImages = Math.min(10, product.getProductImages().size());
		for (int i = 1; i <= totalImages; i++) {
			String imageURL = getImageURL(product, i);
			if (imageURL != null) {
				Map<String, Object> imageMap = new HashMap<>();
				imageMap.put("id", i);
				imageMap.put("image", imageURL);
				imageList.add(imageMap);
			}
		}
		return imageList;
	}

	private List<Map<String, Object>> buildVideoList(Products product) {
		List<Map<String, Object>> videoList = new ArrayList<>();
		// Builds at most three videos. An entry is added only when its video URL is non-null, and
		// its thumbnail may be null.
		int totalVideos = Math.min(3, product.getProductVideos().size());

		for (int i = 1; i <= totalVideos; i++) {
			String videoURL = getVideoURL(product, i);
			String videoThumbnail = getVideoThumbnail(product, i);

			if (videoURL != null) {
				Map<String, Object> videoMap = new HashMap<>();
				videoMap.put("id", i);
				videoMap.put("videoThumbnail", videoThumbnail);
				videoMap.put("video", videoURL);
				videoList.add(videoMap);
			}
		}
		return videoList;
	}

	/**
	 * The index is 1-based. When it is out of range, or the stored URL is empty, the default
	 * product image URL is returned.
	 */
	private String getImageURL(Products product, int index) {
		List<ProductImage> images = product.getProductImages();
		if (images == null || index < 1 || index > images.size()) {
			return "https://dev-api.shopapp.example/images/profile/default-product-image.png";
		}

		String imageUrl = images.get(index - 1).getImageUrl();
		if (imageUrl != null && !imageUrl.isEmpty()) {
			// Keeps only the text after the last slash and adds it to the thumbnail base.
			// "a/b/c.jpg" gives "c.jpg"; a URL with no slash is used whole, because lastIndexOf
			// returns -1 and adding 1 gives 0.
			return "https://dev-api.shopapp.example/images/thumbnail/" + imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
		}
		return "https://dev-api.shopapp.example/images/profile/default-product-image.png";
	}

	/**
	 * Unlike images, a missing or empty video gives null, and that null makes buildVideoList skip
	 * the entry.
	 */
	private String getVideoURL(Products product, int index) {
		List<ProductVideo> videos = product.getProductVideos();
		if (videos == null || index < 1 || index > videos.size()) {
			return null;
		}

		String videoUrl = videos.get(index - 1).getVideoUrl();
		if (videoUrl != null && !videoUrl.isEmpty()) {
			return "https://dev-api.shopapp.example/images/video/" + videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
		}
		return null;
	}

	/**
	 * Takes the filename from the thumbnail URL in the same way and places it under the video
	 * thumbnail path, or returns null.
	 */
	private String getVideoThumbnail(Products product, int index) {
		List<ProductVideo> videos = product.getProductVideos();
		if (videos == null || index < 1 || index > videos.size()) {
			return null;
		}

		String thumbnailUrl = videos.get(index - 1).getThumbnailUrl();
		if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
			String filename = thumbnailUrl.substring(thumbnailUrl.lastIndexOf("/") + 1);
			return "https://dev-api.shopapp.example/images/video/tn/" + filename;
		}
		return null;
	}

	/**
	 * Copies product fields into a ProductScanDto. The price here is the product's own price, not
	 * a store-specific price.
	 */
	private ProductScanDto convertToProductScanDto(Products product) {
		ProductScanDto productScanDto = new ProductScanDto();
		productScanDto.setProductKeyId(product.getProductId());
		productScanDto.setProductName(product.getProductName());
		productScanDto.setProductDescription(product.getProductDescription());
		// Convert and set Categories list
		List<CategoryManager> categories = product.getCategories() != null ? product.getCategories() : new ArrayList<>();
		List<String> categoryNames = categories
				.parallelStream()
				.map(CategoryManager::getName)
				.collect(Collectors.toList());

		// The category entities themselves are stored, with an empty list when the product has
		// none.
		productScanDto.setCategory(categories);

		// Convert and set other necessary fields
		productScanDto.setSellingUOM(product.getSellingUOM() != null ? product.getSellingUOM().getUnit() : null);
		productScanDto.setSellingPrice(product.getSellingPrice());



		return productScanDto;
	}

	/**
	 * Loads the product and the store, and throws if either is missing or inactive. It then asks
	 * the repository for active store links that share categories or brand with the product,
	 * without the product itself, and maps each one to a summary.
	 */
	@Override
	public List<Map<String, Object>> getSimilarProducts(Long productKeyId, Integer storeKeyId) {
		// Passed to the query so that only active links come back.
		final short activeStatus = 1;

		// Fetch product first
		Products scannedProduct = productsRepository.findById(productKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("Product not found"));

		// Fetch store
		OrganizationStore organizationStore = organizationStoreRepository.findById(storeKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("Store not found"));

		// Validate statuses
		validateEntityStatus(scannedProduct.getStatus(), "Product not found");
		// Both statuses are checked only after both entities have loaded, so a missing product is
		// reported before an inactive store.
		validateEntityStatus(organizationStore.getStatus(), "Store not found");

		// Fetch similar products
		List<OrganizationStoreEntity> similarProducts = organizationStoreEntityRepository.findSimilarProducts(
				organizationStore, activeStatus, scannedProduct.getCategories(), scannedProduct.getBrand(), productKeyId
		);

		// Handle empty results
		if (similarProducts.isEmpty()) {
			// An empty result throws EntityNotFoundException, not ResourceNotFoundException like
			// the other checks.
			throw new EntityNotFoundException("Products not found for the specified category");
		}

		// Convert to response maps
		return similarProducts.stream()
				.map(this::mapProductToDetails)
				.collect(Collectors.toList());
	}

	// 	Centralized validation method
	private void validateEntityStatus(short status, String errorMessage) {
		// Any status other than 1 is rejected, including 0 and -1.
		if (status != 1) {
			throw new ResourceNotFoundException(errorMessage);
		}
	}
	// Centralized method to map product to response format
	private Map<String, Object> mapProductToDetails(OrganizationStoreEntity organizationStoreEntity) {


		// The price here comes from the store link, so it is store-specific.
		Map<String, Object> productDetailsMap = new HashMap<>();
		Products product = organizationStoreEntity.getProducts();


		productDetailsMap.put("productKeyId", product.getProductId());
		productDetailsMap.put("productName", product.getProductName());
		productDetailsMap.put("productDescription", product.getProductDescription());
		productDetailsMap.put("sellingPrice", organizationStoreEntity.getSellingPrice());
		productDetailsMap.put("categories", getCategories(product));

		// Get image URL
		String imageURL = product.getProductImages()
				.parallelStream()
				.findFirst()
				.map(ProductImage::getImageUrl)
				.orElse("https://dev-api.shopapp.example/images/profile/default-product-image.png");

		// If a valid image URL is found, extract the filename and construct the thumbnail URL
		if (imageURL != null && !imageURL.isEmpty()) {
			// Takes the part after the last slash of the first image URL and adds it to the
			// thumbnail base. findFirst on the parallel stream still returns the first image in
			// list order.
			String filename = imageURL.substring(imageURL.lastIndexOf("/") + 1);
			productDetailsMap.put("image", "https://dev-api.shopapp.example/images/thumbnail/" + filename);
		} else {
			productDetailsMap.put("image", "https://dev-api.shopapp.example/images/profile/default-product-image.png");
		}


		return productDetailsMap;
	}

	/**
	 * Overwrites the price and quantity on the product itself, not on any store link, and checks
	 * no status.
	 */
	@Override
	public void update(Long productKeyId, BigDecimal sellingPrice, int quantity) {
		Products scannedProduct = productsRepository.findById(productKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("Product not found"));

		scannedProduct.setSellingPrice(sellingPrice);
		scannedProduct.setQuantity(quantity);

		// Saves the changes through the repository.
		productsRepository.save(scannedProduct);
	}


	/**
	 * A null category list is treated as empty. The names keep the list's order, because collect
	 * keeps encounter order even on a parallel stream.
	 */
	private List<String> getCategories(Products product) {
		    List<CategoryManager> categories = product.getCategories() != null ? product.getCategories() : new ArrayList<>();
		return categories
		.parallelStream()
		.map(CategoryManager::getName)
		.collect(Collectors.toList());
	}


}
