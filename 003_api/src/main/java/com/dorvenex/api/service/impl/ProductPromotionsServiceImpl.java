/*
 * Finds the active promotions that apply to a store, optionally narrowed to one scanned product
 * and its categories, and either returns them as DTOs or counts them. Each public method loads the
 * store, and the product where one is given, by key, throwing ResourceNotFoundException when
 * either is absent. It then works out an organization id and a merchant-or-organization id and
 * queries the promotion repository at store, city, state and country scope. Results are merged
 * into a set so that a promotion matched at several scopes appears once, and mapToDto turns each
 * entity into a PromotionDto carrying the store's key and display name.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.PromotionDto;
import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.ProductPromotion;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.ProductPromotionRepository;
import com.dorvenex.api.repo.ProductsRepository;
import com.dorvenex.api.service.ProductPromotionsService;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring registers this as a bean; the repositories below are field-injected and are the class's
 * only state, so each call reads current data.
 */
@Service
public class ProductPromotionsServiceImpl implements ProductPromotionsService {
	/**
	 * Provides one query per geographic scope, plus a combined query used by
	 * getAllPromotionsByStore.
	 */
	@Autowired
	private ProductPromotionRepository productPromotionRepository;
	@Autowired
	private ProductsRepository productsRepository;
	/**
	 * Every public method looks up the store first; its city, state and country fields select the
	 * wider scopes.
	 */
	@Autowired
	private OrganizationStoreRepository organizationStoreRepository;

	/**
	 * The store is looked up before the product, so a missing store is reported even when the
	 * product key is also unknown.
	 */
	@Override
	public List<PromotionDto> getAllPromotionsByStoreKey(Integer storeKeyId, Long productKeyId) {
		// Fetch the organization store by its key
		OrganizationStore organizationStore = organizationStoreRepository.findById(storeKeyId).orElseThrow(
				() -> new ResourceNotFoundException("Sorry, the store you are looking for is currently unavailable. Please try again later."));

		// Fetch the scanned product by its key
		Products scannedProduct = productsRepository.findById(productKeyId).orElseThrow(
				() -> new ResourceNotFoundException("Sorry, we couldn't find any product associated with the scanned barcode. Please make sure you've scanned the correct barcode."));

		// Extract necessary information from the store and product
		Integer orgId = organizationStore.getOrganization().getId();
		String storeCountry = organizationStore.getCountry();
		// A store with a merchant passes the merchant's id here; without one, the organization id
		// is passed twice, as both orgId and id.
		Integer id = organizationStore.getMerchantId() != null ? organizationStore.getMerchantId().getId()
				: organizationStore.getOrganization().getId();
		String storeCity = organizationStore.getCity();
		String storeState = organizationStore.getState();
		// Category names let each scope query match a promotion on the product's categories as
		// well as on its key; a product with no categories gives an empty list.
		List<String> productCategories = scannedProduct.getCategories().stream().map(CategoryManager::getName).toList();

		// Initialize a set to hold unique promotions
		Set<ProductPromotion> productPromotions = new LinkedHashSet<>();

		// Retrieve and merge store promotions
		Set<ProductPromotion> storePromotions = productPromotionRepository
				.findPromotionsByStoreAndProductOrCategories(orgId, id, storeKeyId, "store",
						(short) 1, new Date(), new Date(), productKeyId, productCategories)
				.stream().collect(Collectors.toSet());
		// The LinkedHashSet keeps scopes in the order store, city, state, country, and addAll
		// skips any promotion already added, judged by ProductPromotion's equals and hashCode.
		// Within one scope the repository's order is lost, because Collectors.toSet gives no
		// ordering.
		productPromotions.addAll(storePromotions);

		// Retrieve and merge city promotions
		Set<ProductPromotion> cityPromotions = productPromotionRepository
				.findPromotionsByCityAndProductOrCategories(orgId, id, storeCity, "city",
						(short) 1, new Date(), new Date(), productKeyId, productCategories)
				.stream().collect(Collectors.toSet());
		productPromotions.addAll(cityPromotions);

		// Retrieve and merge state promotions
		Set<ProductPromotion> statePromotions = productPromotionRepository
				.findPromotionsByStateAndProductOrCategories(orgId, id, storeState, "state",
						(short) 1, new Date(), new Date(), productKeyId, productCategories)
				.stream().collect(Collectors.toSet());
		productPromotions.addAll(statePromotions);

		// Retrieve and merge country promotions
		Set<ProductPromotion> countryPromotions = productPromotionRepository
				.findPromotionsByCountryAndProductOrCategories(orgId, id, storeCountry, "country",
						(short) 1, new Date(), new Date(), productKeyId, productCategories)
				.stream().collect(Collectors.toSet());
		productPromotions.addAll(countryPromotions);

		// Convert the set of ProductPromotion to List<PromotionDto>
		List<PromotionDto> resultPromotions = productPromotions.stream().map(
				dto -> mapToDto(dto, storeKeyId, organizationStore.getStoreDisplayName())).collect(Collectors.toList());

		// Mapping follows the set's order, so the list keeps the scope order; when nothing
		// matches, an empty list is returned rather than null.
		return resultPromotions;
	}

	/**
	 * Lists every active promotion of the store regardless of product, using the single combined
	 * repository query instead of four per-scope queries.
	 */
	@Override
	public List<PromotionDto> getAllPromotionsByStore(Integer storeKeyId) {

		OrganizationStore organizationStore = organizationStoreRepository.findById(storeKeyId).orElseThrow(
				() -> new ResourceNotFoundException("Sorry, the store you are looking for is currently unavailable. Please try again later."));

		// Extract necessary information from the store
		Integer orgId = organizationStore.getOrganization().getId();

		Integer id = organizationStore.getMerchantId() != null ? organizationStore.getMerchantId().getId()
				: organizationStore.getOrganization().getId();
		

		// One timestamp is reused for both date arguments, so both bounds of the validity check
		// refer to the same instant.
		Date now = new Date();

		// Stream.of wraps the one returned collection and flatMap unpacks it, which just copies
		// the result into a set and drops duplicates. The returned list then keeps only promotions
		// with a non-null image URL and, because it is built from a parallel stream over a set,
		// has no defined order.
		Set<ProductPromotion> productPromotions = Stream
				.of(productPromotionRepository.findPromotionsByAll(orgId, id, organizationStore.getCountry(),
						organizationStore.getState(), organizationStore.getCity(), storeKeyId, (short) 1, now, now))
				.flatMap(Collection::stream).collect(Collectors.toSet());

		// Convert the promotions that have an image to List<PromotionDto>
		 return productPromotions.parallelStream().filter(promotion -> promotion.getImageURL() != null).map(
				dto -> mapToDto(dto, storeKeyId, organizationStore.getStoreDisplayName())).collect(Collectors.toList());
	}

	/**
	 * storId and storeName come from the caller, so every DTO produced by one request carries the
	 * same store key and display name.
	 */
	private PromotionDto mapToDto(ProductPromotion productPromotion, int storId, String storeName) {
		PromotionDto dto = new PromotionDto();
		dto.setStoreKeyId(storId);
		dto.setPromotionKeyId(productPromotion.getPromotionId());
		dto.setStoreName(storeName);
		dto.setValidTill(productPromotion.getValidTill());
		dto.setPromotionDesc(productPromotion.getDescription());
		dto.setDiscountAmount(productPromotion.getPromotionAmount());
		dto.setValidFrom(productPromotion.getValidFrom());
		
		 // A null or empty stored value leaves the DTO's image URL null.
		 String s = productPromotion.getImageURL();
		
		  // Rebuild the image URL from the stored file name
		  if(s != null && !s.isEmpty()) { 
			  // Keeps only the text after the last slash: "img/2/sale.png" gives "sale.png". With
			  // no slash, lastIndexOf returns -1, so the whole string is kept. The name is then
			  // appended to a fixed image base address.
			  String filename = s.substring(s.lastIndexOf("/") + 1);
		       dto.setImageURL("https://dev-api.promo-host.example/images/" + filename);
		       } else 
		       { dto.setImageURL(null); 
		       }
		 

		dto.setDiscountPercentage(productPromotion.getPromotionPercentage());
		dto.setPromotionCode(productPromotion.getPromotionCode());
		dto.setPromotionDesc(productPromotion.getDescription());

		return dto;
	}

	/**
	 * Runs the same four scope queries and merge as getAllPromotionsByStoreKey and returns the
	 * set's size, so for unchanged data it equals the length of that method's list.
	 */
	@Override
	public int countOffersByStoreKey(Integer storeKeyId, Long productKeyId) {
		// Fetch the organization store by its key
		OrganizationStore organizationStore = organizationStoreRepository.findById(storeKeyId).orElseThrow(
				() -> new ResourceNotFoundException("Sorry, the store you are looking for is currently unavailable. Please try again later."));

		// Fetch the scanned product by its key
		Products scannedProduct = productsRepository.findById(productKeyId).orElseThrow(
				() -> new ResourceNotFoundException("Sorry, we couldn't find any product associated with the scanned barcode. Please make sure you've scanned the correct barcode."));

		// Extract necessary information from the store and product
		Integer orgId = organizationStore.getOrganization().getId();
		Integer id = organizationStore.getMerchantId() != null ? organizationStore.getMerchantId().getId()
				: organizationStore.getOrganization().getId();
		String storeCountry = organizationStore.getCountry();
		String storeCity = organizationStore.getCity();
		String storeState = organizationStore.getState();
		List<String> productCategories = scannedProduct.getCategories().stream().map(CategoryManager::getName).toList();

		// Initialize a set to hold unique promotions
		Set<ProductPromotion> productPromotions = new LinkedHashSet<>();

		// Retrieve and merge store promotions
		Set<ProductPromotion> storePromotions = productPromotionRepository
				.findPromotionsByStoreAndProductOrCategories(orgId, id, storeKeyId, "store",
						(short) 1, new Date(), new Date(), productKeyId, productCategories)
				.stream().collect(Collectors.toSet());
		productPromotions.addAll(storePromotions);

		// Retrieve and merge city promotions
		Set<ProductPromotion> cityPromotions = productPromotionRepository
				.findPromotionsByCityAndProductOrCategories(orgId, id, storeCity, "city",
						(short) 1, new Date(), new Date(), productKeyId, productCategories)
				.stream().collect(Collectors.toSet());
		productPromotions.addAll(cityPromotions);

		// Retrieve and merge state promotions
		Set<ProductPromotion> statePromotions = productPromotionRepository
				.findPromotionsByStateAndProductOrCategories(orgId, id, storeState, "state",
						(short) 1, new Date(), new Date(), productKeyId, productCategories)
				.stream().collect(Collectors.toSet());
		productPromotions.addAll(statePromotions);

		// Retrieve and merge country promotions
		Set<ProductPromotion> countryPromotions = productPromotionRepository
				.findPromotionsByCountryAndProductOrCategories(orgId, id, storeCountry, "country",
						(short) 1, new Date(), new Date(), productKeyId, productCategories)
				.stream().collect(Collectors.toSet());
		// The size is read only after all four merges, so a promotion matched at both store and
		// country scope counts once, not twice.
		productPromotions.addAll(countryPromotions);

		// Return the count of unique promotions
		return productPromotions.size();
	}

	/**
	 * Counts store-wide promotions with four per-scope queries that ignore product and category.
	 * Unlike getAllPromotionsByStore, it keeps promotions without an image, so the count can
	 * exceed that method's list length.
	 */
	@Override
	public int countOffersByStore(Integer storeKeyId) {
		OrganizationStore organizationStore = organizationStoreRepository.findById(storeKeyId).orElseThrow(
				() -> new ResourceNotFoundException("Sorry, the store you are looking for is currently unavailable. Please try again later."));

		// Extract necessary information from the store
		Integer orgId = organizationStore.getOrganization().getId();
		Integer id = organizationStore.getMerchantId() != null ? organizationStore.getMerchantId().getId()
				: organizationStore.getOrganization().getId();
		String storeCountry = organizationStore.getCountry();
		String storeCity = organizationStore.getCity();
		String storeState = organizationStore.getState();

		// Initialize a set to hold unique promotions
		Set<ProductPromotion> productPromotions = new LinkedHashSet<>();

		// Retrieve and merge store promotions
		Set<ProductPromotion> storePromotions = productPromotionRepository
				.findPromotionsByStore(orgId, id, storeKeyId, "store", (short) 1, new Date(),
						new Date())
				.stream().collect(Collectors.toSet());
		// Duplicates across scopes collapse here in the same way as in the product-scoped methods.
		productPromotions.addAll(storePromotions);

		// Retrieve and merge city promotions
		Set<ProductPromotion> cityPromotions = productPromotionRepository
				.findPromotionsByCity(orgId, id, storeCity, "city", (short) 1, new Date(),
						new Date())
				.stream().collect(Collectors.toSet());
		productPromotions.addAll(cityPromotions);

		// Retrieve and merge state promotions
		Set<ProductPromotion> statePromotions = productPromotionRepository
				.findPromotionsByStates(orgId, id, storeState, "state", (short) 1, new Date(),
						new Date())
				.stream().collect(Collectors.toSet());
		productPromotions.addAll(statePromotions);

		// Retrieve and merge country promotions
		Set<ProductPromotion> countryPromotions = productPromotionRepository
				.findPromotionsByCountry(orgId, id, storeCountry, "country", (short) 1, new Date(),
						new Date())
				.stream().collect(Collectors.toSet());
		// After the country merge the set holds each distinct promotion once, whichever scopes
		// matched it.
		productPromotions.addAll(countryPromotions);

		// Return the count of unique promotions
		return productPromotions.size();
	}
}
