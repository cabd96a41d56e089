/*
 * Serves promotion lookups under /api/store, either for one product in a store or for a whole
 * store, each as a full list or as a count. Every handler logs the ids, delegates to
 * ProductPromotionsService and returns 200, and the count handlers wrap the service's int in a
 * one-entry JSON object. These paths share the /api/store prefix with the store and coupon
 * controllers but differ in segment count or fixed segments, for example /{storeKeyId}/offers
 * versus /{storeKeyId}/{productKeyId}/offer.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.PromotionDto;
import com.dorvenex.api.service.ProductPromotionsService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

	@RestController
	@RequestMapping("/api/store")
	public class ProductPromotionsController {
		private static final Logger logger = LoggerFactory.getLogger(ProductPromotionsController.class);
	    @Autowired
	    private ProductPromotionsService productPromotionsServiceImpl;

	 // manage the get promotions list of the product wise
	    @GetMapping("/{storeKeyId}/{productKeyId}/offer")
	    public ResponseEntity<List<PromotionDto>> getPromotionsByStoreKey(
	            @PathVariable Integer storeKeyId,
	            @PathVariable Long productKeyId) {
	    	// The ids are concatenated into the message, so storeKeyId 4 and productKeyId 12 log
	    	// as "...with storeKeyId-{4}&productKeyId{12}".
	    	logger.info("Received Get Promotions request /api/store/{storeKeyId}/{productKeyId}/offers with storeKeyId-{"+storeKeyId+"}&productKeyId{"+productKeyId+"}");
	        List<PromotionDto> allPromotionsByStoreKey = productPromotionsServiceImpl
	                .getAllPromotionsByStoreKey(storeKeyId, productKeyId);
	        logger.info("Get Promotions request successful.");
	        return ResponseEntity.ok(allPromotionsByStoreKey);
	    }
	 // manage the get promotions count of the product wise
	    @GetMapping("/{storeKeyId}/{productKeyId}/offer/count")
	    public ResponseEntity<Map<String, Integer>> countOffersByStoreKey(
	            @PathVariable Integer storeKeyId,
	            @PathVariable Long productKeyId) {
	    	logger.info("Received Count Offers request /api/store/{storeKeyId}/{productKeyId}/offers/count with storeKeyId-{"+storeKeyId+"}&productKeyId{"+productKeyId+"}");
	        // The count comes from a separate service call, not from the size of the list
	        // endpoint's result, and a service result of 3 is returned as {"offerCount":3}.
	        int offerCount = productPromotionsServiceImpl.countOffersByStoreKey(storeKeyId, productKeyId);

	        Map<String, Integer> response = new HashMap<>();
	        response.put("offerCount", offerCount);
	        logger.info("Count Offers request successful.");
	        return ResponseEntity.ok(response);
	    }

	    ////// manage the get promotions list of the store  
	    @GetMapping("/{storeKeyId}/offers")
	    public ResponseEntity<List<PromotionDto>> getPromotionsByStore(@PathVariable Integer storeKeyId){
	    	logger.info("Received Get Promotions request /api/store/{storeKeyId}/offers with storeKeyId-{"+storeKeyId+"}");
	    	
	    	 // No product id is given here, so the service is asked for all promotions of the
	    	 // store rather than those of one product.
	    	 List<PromotionDto> allPromotionsByStoreKey = productPromotionsServiceImpl
		                .getAllPromotionsByStore(storeKeyId);
		        logger.info("Get Promotions request successful.");
		        return ResponseEntity.ok(allPromotionsByStoreKey);
	    	
	    }
	    
	 // manage the count of the promotions count of the store  
	    @GetMapping("/{storeKeyId}/offers/count")
	    public ResponseEntity<Map<String, Integer>> countOffersByStore(@PathVariable Integer storeKeyId) {
	    	logger.info("Received Count Offers request /api/store/{storeKeyId}/offers/count with storeKeyId-{"+storeKeyId+"}");
	        // The wrapping matches the product count, so a result of 0 still returns
	        // {"offerCount":0} rather than an empty body.
	        int offerCount = productPromotionsServiceImpl.countOffersByStore(storeKeyId);

	        Map<String, Integer> response = new HashMap<>();
	        response.put("offerCount", offerCount);
	        logger.info("Count Offers request successful.");
	        return ResponseEntity.ok(response);
	    }
	}
