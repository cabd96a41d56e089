/*
 * Declares promotion listing and counting for a store, each paired with a variant narrowed to one
 * product key.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.PromotionDto;

import java.util.List;

public interface ProductPromotionsService {

	List<PromotionDto> getAllPromotionsByStoreKey(Integer storeKeyId, Long productKeyId);

	List<PromotionDto> getAllPromotionsByStore(Integer storeKeyId);

	int countOffersByStoreKey(Integer storeKeyId, Long productKeyId);

	int countOffersByStore(Integer storeKeyId);

}
