/*
 * Provides the REST endpoints for a user's shopping cart in one store, keyed by store and user IDs
 * taken from the path. The endpoints cover counting, adding, updating, removing, recalculating,
 * viewing and summarising the cart, plus payment and bill retrieval keyed by a cart ID. Every
 * handler logs and then delegates to ShoppingCartProductsService. Mutating endpoints report their
 * outcome through a ResponseOTP status and message rather than through the HTTP status alone.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.CartBillDTO;
import com.dorvenex.api.dto.CartDTO;
import com.dorvenex.api.dto.PaymentDto;
import com.dorvenex.api.dto.ResponseOTP;
import com.dorvenex.api.dto.ShopCartDTO;
import com.dorvenex.api.entity.ShoppingCartProducts;
import com.dorvenex.api.service.ShoppingCartProductsService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ShoppingCartProductsController {

	private static final Logger logger = LoggerFactory.getLogger(ShoppingCartProductsController.class);
	@Autowired
	private ShoppingCartProductsService shoppingCartProductsServiceImpl;
	/**
	 * The primitive count from the service is wrapped as a single-entry JSON object, so a count of
	 * 3 is returned as {"count": 3}.
	 */
	@GetMapping("api/stores/{storeKeyId}/{userKeyId}/shopping-cart/count")
	public ResponseEntity<Map<String, Long>> countProducts(@PathVariable Integer storeKeyId,@PathVariable Integer userKeyId) {
		logger.info("Received Count of Product in cart request api/stores/{storeKeyId}/{userKeyId}/shopping-cart/count"
				+ " with userKeyId-"+userKeyId+", storeKeyId-"+storeKeyId);
		long count = shoppingCartProductsServiceImpl.countProductsByUserAndStore(userKeyId,storeKeyId);
        Map<String, Long> response = new HashMap<>();
        response.put("count", count);
		logger.info("Count of Product in cart  request successful.");
        return ResponseEntity.ok(response);
	}	
	
	/**
	 * A null CartDTO from the service is reported as 404. Any other result is returned with 200.
	 */
	@PostMapping("/api/store/{storeKeyId}/{userKeyId}/shopping-cart/add-to-cart")
	public ResponseEntity<CartDTO> addProductToCart(@PathVariable Integer userKeyId,
			@PathVariable Integer storeKeyId,
			@RequestBody ShopCartDTO products) {
		logger.info("Received Add Product to cart request /api/store/{storeKeyId}/{userKeyId}/shopping-cart/add-to-cart"
				+ " with userKeyId-"+userKeyId+", storeKeyId-"+storeKeyId+", productKeyId"+products.getProduct().getProductKeyId());
		CartDTO cartDTO=shoppingCartProductsServiceImpl.addProductToCart(userKeyId,storeKeyId, products); 
		if(cartDTO!=null) {
			logger.info("Add Product to cart request successful.");
			return ResponseEntity.ok(cartDTO);
		}
		logger.warn("Add Product to cart request error.");
			return  ResponseEntity.notFound().build();
		}	
	
	
	/**
	 * The request body is bound to the ShoppingCartProducts entity, and only its product's
	 * productId is forwarded for removal. Once the service call returns normally, the response is
	 * always 200 with status 1.
	 */
	@DeleteMapping("/api/store/{storeKeyId}/{userKeyId}/shopping-cart/remove")
	public ResponseEntity<ResponseOTP> removeCartProducts(@PathVariable Integer storeKeyId,
			@PathVariable Integer userKeyId, @RequestBody ShoppingCartProducts products) {

		logger.info("Received Remove Product from cart request /api/store/{storeKeyId}/{userKeyId}/shopping-cart/remove"
				+ " with userKeyId-"+userKeyId+", storeKeyId-"+storeKeyId+", productKeyId"+products.getProduct().getProductId());
		shoppingCartProductsServiceImpl.removeCartProducts(storeKeyId,userKeyId,products.getProduct().getProductId());
		ResponseOTP responseOTP = new ResponseOTP();
		responseOTP.setStatus(1);
		responseOTP.setMessage("Cart item successfully removed");
		logger.info("Remove Product from cart request successful.");
		return ResponseEntity.ok(responseOTP);
		}	
	
	/**
	 * The service returns a message string, and null stands for failure. Null maps to 404, while
	 * any other string is echoed back as the ResponseOTP message with status 1.
	 */
	@PutMapping("/api/store/{storeKeyId}/{userKeyId}/shopping-cart/update")
	public ResponseEntity<?> updateCartItem(@PathVariable Integer storeKeyId, @PathVariable Integer userKeyId,
			@RequestBody ShopCartDTO products) {
		logger.info("Received Update Product to cart request /api/store/{storeKeyId}/{userKeyId}/shopping-cart/update"
				+ " with userKeyId-"+userKeyId+", storeKeyId-"+storeKeyId+", productKeyId"+products.getProduct().getProductKeyId());
		String updated = shoppingCartProductsServiceImpl.updateCartProducts(storeKeyId, userKeyId, products);
		if (updated == null) {
			logger.warn("Update Product to cart request error.");
			return ResponseEntity.notFound().build();
		}
		ResponseOTP responseOTP = new ResponseOTP();
		responseOTP.setStatus(1);
		responseOTP.setMessage(updated);

		logger.info("Update Product to cart request successful.");
		return ResponseEntity.ok(responseOTP);
	}

	/**
	 * Both outcomes return HTTP 200, and the ResponseOTP status carries the meaning. When the
	 * service reports false, nothing changed, so the status is 1 with a null message. When it
	 * reports true, the status is 0 with a prompt asking the user to review the cart.
	 */
	@PutMapping("/api/store/{storeKeyId}/{userKeyId}/shopping-cart/recalculate")
	public ResponseEntity<?> recalculateCart(@PathVariable Integer storeKeyId, @PathVariable Integer userKeyId) {
		logger.info("Received recalculate for cart request /api/store/{storeKeyId}/{userKeyId}/shopping-cart/recalculate"
				+ " with userKeyId-"+userKeyId+", storeKeyId-"+storeKeyId);
		// The service takes userKeyId first here, which is the opposite of the path order.
		boolean updated = shoppingCartProductsServiceImpl.recalculateCart(userKeyId, storeKeyId);
		ResponseOTP responseOTP = new ResponseOTP();
		if (!updated) {
			responseOTP.setStatus(1);
			responseOTP.setMessage(null);
			logger.warn("recalculate for cart request noting change.");
			return ResponseEntity.ok(responseOTP);
		}
		responseOTP.setStatus(0);
		responseOTP.setMessage("Your cart quantity, value, or availability has changed, kindly review your cart!");
		logger.info("recalculate for cart request successful.");
		return ResponseEntity.ok(responseOTP);
	}

	/**
	 * The service's list of row maps is passed through with 200, with no null or empty handling.
	 */
	@GetMapping("/api/stores/{storeKeyId}/{userKeyId}/shopping-cart")
	public ResponseEntity<?> getShoppingCart(@PathVariable Integer userKeyId, @PathVariable Integer storeKeyId) {
		logger.info("Received Shopping Cart view request /api/stores/{storeKeyId}/{userKeyId}/shopping-cart"
				+ " with userKeyId-"+userKeyId+", storeKeyId-"+storeKeyId);
		List<Map<String, Object>> shoppingCartDetails = shoppingCartProductsServiceImpl.getShoppingCart(userKeyId,
				storeKeyId);
		logger.info("Shopping Cart request successful.");
		return ResponseEntity.ok(shoppingCartDetails);
	}


	/**
	 * The summary map from the service is returned as-is with 200.
	 */
	@GetMapping("/api/stores/{storeKeyId}/{userKeyId}/shopping-cart-summary")
	public ResponseEntity<?> getShoppingCartSummary(@PathVariable Integer userKeyId, @PathVariable Integer storeKeyId) {
		logger.info("Received Shopping Cart summary request /api/stores/{storeKeyId}/{userKeyId}/shopping-cart-summary"
				+ " with userKeyId-"+userKeyId+", storeKeyId-"+storeKeyId);
		Map<String, Object> cartSummary = shoppingCartProductsServiceImpl.getShoppingCartSummary(userKeyId, storeKeyId);
		logger.info("Shopping Cart summary request successful.");
		return ResponseEntity.ok(cartSummary);
	}
	
	
        	/**
        	 * The payment is addressed by cart ID rather than by store and user. The service's
        	 * PaymentDto is always returned with 200 once the call completes without an exception.
        	 */
        	@PostMapping("/api/payment/{cartKeyId}")
			public ResponseEntity<PaymentDto> processPayment(@PathVariable int cartKeyId,
					@RequestBody PaymentDto paymentDto) {
				logger.info("Received Payment request /api/payment/{cartKeyId}"
						+ " with cartKeyId-"+cartKeyId);
           PaymentDto paymentDtoResponseEntity=shoppingCartProductsServiceImpl.processPayment(cartKeyId, paymentDto);

           logger.info("Payment request successful.");
        	return new ResponseEntity<>(paymentDtoResponseEntity, HttpStatus.OK);
			}


        	
        	/**
        	 * Despite the /stores/ segment in the path, the only path variable is the cart ID. The
        	 * bill DTO is returned with 200 even if it is null.
        	 */
        	@GetMapping("/api/stores/{cartKeyId}/shopping-cart-bill")
			public ResponseEntity<?> getBillOfCart(@PathVariable int cartKeyId) {
				logger.info("Received Shopping Cart Bill request /api/stores/{cartKeyId}/shopping-cart-bill.");
				CartBillDTO billOfCart = shoppingCartProductsServiceImpl.getBillOfCart(cartKeyId);
				logger.info("Shopping Cart Bill request successful.");
				return new ResponseEntity<>(billOfCart, HttpStatus.OK);
			}






}
