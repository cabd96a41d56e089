/*
 * Serves coupons for store carts. A GET lists a store's coupons for a given cart, and a POST asks
 * OrganizationStoreCouponsService to apply a coupon to a cart and reports the outcome. Both
 * endpoints answer HTTP 200; for the POST the result is carried in the ResponseOTP status and
 * message, not in the HTTP status.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.OrganizationStoreCouponsDto;
import com.dorvenex.api.dto.ResponseOTP;
import com.dorvenex.api.service.OrganizationStoreCouponsService;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OrganizationStoreCouponsController {
	
	private static final Logger logger = LoggerFactory.getLogger(OrganizationStoreCouponsController.class);
	
    private final OrganizationStoreCouponsService organizationStoreCouponsService;

    @Autowired
    public OrganizationStoreCouponsController(OrganizationStoreCouponsService organizationStoreCouponsService) {
        this.organizationStoreCouponsService = organizationStoreCouponsService;
    }

    /**
     * The cart id is passed to the service together with the store id, although the log line below
     * mentions only the store.
     */
    @GetMapping("/api/store/{storeKeyId}/{cartKeyId}/coupons")
    public ResponseEntity<Set<OrganizationStoreCouponsDto>> getCouponsByStoreKeyId(@PathVariable Integer storeKeyId,
    		@PathVariable Integer cartKeyId ) {
    	logger.info("getCouponsByStoreKeyId /api/store/{storeKeyId}/coupons");
        Set<OrganizationStoreCouponsDto> coupons = organizationStoreCouponsService.getCouponsByStoreKeyId(storeKeyId,cartKeyId);
        
        logger.info("getCouponsByStoreKeyId successful.");
        return new ResponseEntity<>(coupons, HttpStatus.OK);
    }
    
    @PostMapping("/api/store/{cartKeyId}/coupons/{couponKeyId}")
    public ResponseEntity<?> addingCoupon(@PathVariable Integer cartKeyId,@PathVariable Long couponKeyId) {
   	
    	// The literal placeholders are followed directly by the values, so cartKeyId 5 and
    	// couponKeyId 9 log as "/api/store/{cartKeyId}5/coupons/{couponKeyId}9".
    	logger.info("Adding Coupon "+ "/api/store/{cartKeyId}" + cartKeyId + "/coupons/{couponKeyId}" +couponKeyId);
         String coupons = organizationStoreCouponsService.getCoupon(cartKeyId,couponKeyId);
         ResponseOTP responseOTP = new ResponseOTP();
         // A non-null string from the service counts as success and gives status 1 with that
         // string as the message; null gives status 0 and a fixed refusal message, and both cases
         // return HTTP 200.
         if (coupons != null) {
             responseOTP.setStatus(1);
		         responseOTP.setMessage(coupons);
             logger.info("Adding Coupon request successful.");
         } else {
        
	          responseOTP.setStatus(0);
	          responseOTP.setMessage("Coupon cannot be applied.");
             logger.info("Adding Coupon request not successful.");
         }

         return new ResponseEntity<ResponseOTP>(responseOTP, HttpStatus.OK);
       
    }
}
