/*
 * Declares cart operations keyed by user and store: add, read, update, removal, count,
 * recalculation and summary. It also declares payment processing and a bill looked up by user
 * alone.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.CartBillDTO;
import com.dorvenex.api.dto.CartDTO;
import com.dorvenex.api.dto.PaymentDto;
import com.dorvenex.api.dto.ShopCartDTO;

import java.util.List;
import java.util.Map;

public interface ShoppingCartProductsService {

	CartDTO addProductToCart(Integer userKeyId, Integer storeKeyId,
            ShopCartDTO shopCartDTO);

	List<Map<String, Object>> getShoppingCart(Integer userKeyId, Integer storeKeyId);

	String updateCartProducts(Integer userKeyId, Integer storeKeyId, ShopCartDTO shopCartDTO);

	void removeCartProducts(Integer userKeyId, Integer storeKeyId, Long productKeyId);

	long countProductsByUserAndStore(Integer userKeyId, Integer storeKeyId);

	/**
	 * Returns only a boolean, not the recalculated cart.
	 */
	boolean recalculateCart(Integer userKeyId, Integer storeKeyId);
	
	Map<String, Object> getShoppingCartSummary(Integer userKeyId, Integer storeKeyId);

	PaymentDto processPayment(int userKeyId, PaymentDto paymentDto);

	/**
	 * Takes only the user key, unlike the store-scoped cart methods above.
	 */
	CartBillDTO getBillOfCart(Integer userKeyId);

}
