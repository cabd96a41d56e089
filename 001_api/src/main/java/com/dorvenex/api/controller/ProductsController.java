/*
 * Exposes the product REST endpoints for scanning by product key or barcode, listing related
 * products, and updating price and quantity. Each handler logs the incoming request and delegates
 * the work to ProductsService. Scan handlers turn a null service result into HTTP 404 and wrap
 * anything else in a 200 response.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ScanDTO;
import com.dorvenex.api.service.ProductsService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ProductsController {
	private static final Logger logger = LoggerFactory.getLogger(ProductsController.class);
	@Autowired
	private ProductsService productsServiceImpl;
    /**
     * When the query parameters are absent, quantity defaults to 1 and promotionKeyId defaults to
     * 0, and both values are passed to the service unchanged. A non-null map is returned as-is
     * with 200, whatever lists it contains.
     */
    @GetMapping("/api/product/{productKeyId}/{storeKeyId}/scan")
	public ResponseEntity<Map<String, List<?>>> scanProduct(@PathVariable long productKeyId,@PathVariable Integer storeKeyId,
			@RequestParam(defaultValue = "1") Integer quantity,@RequestParam(defaultValue = "0") Integer promotionKeyId) {
    	logger.info("Received scan Product request /api/product/{productKeyId}/{storeKeyId}/scan"
    			+ " with productKeyId-{"+productKeyId+"}, storeKeyId-{"+storeKeyId+"}"
    			+ ",quantity-"+quantity);
		Map<String, List<?>> responseDto=productsServiceImpl.scanProductByBarcode(productKeyId, storeKeyId,quantity,promotionKeyId);
		if(responseDto!=null) {
			logger.info("Scan Product request successful.");
		return ResponseEntity.ok(responseDto);
		}
logger.warn("Scan Product not found.");
		return  ResponseEntity.notFound().build();
		}	
    /**
     * The barcode and store key both come from the JSON body rather than the path. The service's
     * map is returned with 200, and a null map becomes 404.
     */
    @PostMapping("/api/product/scan/scanQR")
	public ResponseEntity<?> scanProductsByBarcode(@RequestBody ScanDTO scanDTO) {
    	logger.info("Received Barcode scan Product request /api/product/scan/scanQR"
    			+ " with scanDTO-"+scanDTO.getBarcode());
    	Map<String, Object> stringStringMap=productsServiceImpl.scanProductsByBarcode(scanDTO.getBarcode(),scanDTO.getStoreKeyId());
		if(stringStringMap!=null) {
			logger.info("Barcode Scan Product request successful.");
		return ResponseEntity.ok(stringStringMap);
		}
logger.warn("Barcode Scan Product not found.");
		return  ResponseEntity.notFound().build();
		}	
    /**
     * There is no null or empty check, so the service's list is serialized directly with status
     * 200, even when it is empty.
     */
    @GetMapping("api/store/{storeKeyId}/product/{productKeyId}/relatedProducts")
    public List<Map<String, Object>> getRelatedProducts(@PathVariable Long productKeyId,
                                                        @PathVariable Integer storeKeyId) {
    	logger.info("Received Related Product request api/store/{storeKeyId}/product/{productKeyId}/relatedProducts"
    			+ " with productKeyId-"+productKeyId+", storeKeyId-"+storeKeyId);
        List<Map<String, Object>> similarProducts = productsServiceImpl.getSimilarProducts(productKeyId, storeKeyId);
       logger.info("Related Product request successful.");
        return similarProducts;
    } 
    /**
     * Both request parameters are required, so Spring answers 400 before this method runs if
     * either is missing. A normal return from the service always gives 200 with no body, and any
     * exception from it propagates.
     */
    @PutMapping("/api/product/{productKeyId}")
	public ResponseEntity<?> update(@PathVariable Long productKeyId,
			@RequestParam BigDecimal sellingPrice,@RequestParam int quantity) {
			productsServiceImpl.update(productKeyId,sellingPrice,quantity);
		            return ResponseEntity.ok().build();
		}		
}
