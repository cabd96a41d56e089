/*
 * Declares store-scoped barcode scanning, similar-product lookup, and a price update that carries
 * a user key.
 */
package com.dorvenex.api.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public interface ProductsService {

	Map<String, Object> scanProductsByBarcode(String barcode, Integer storeKeyId);

	/**
	 * Second scan variant: it takes a numeric barcode plus user and category keys, and returns a
	 * map of lists.
	 */
	Map<String, List<?>> scanProductByBarcode(long barcode, Integer storeKeyId, Integer userKeyId,
			Integer categoryKeyId);

	List<Map<String, Object>> getSimilarProducts(Long productKeyId, Integer storeKeyId);
	
	void update(Long productKeyId, BigDecimal price, int userKeyId);
	
}
