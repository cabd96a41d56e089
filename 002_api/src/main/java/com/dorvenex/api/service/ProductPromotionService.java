/*
 * Declares promotion operations: create and update with an image upload, soft delete with restore
 * alongside deleteProductPromotion, lists and a paged listing per organization, byte-array export
 * and import per organization, and product and category lookups across several stores.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.ProductPromotionDTO;
import com.dorvenex.api.entity.ProductPromotion;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.web.multipart.MultipartFile;

public interface ProductPromotionService {

	void softDeleteProductPromotion(Long id);

	void restoreSoftDeletedProductPromotion(Long id);

	List<ProductPromotionDTO> getSoftDeletedProductPromotions();

	ProductPromotion createProductPromotion(ProductPromotionDTO productPromotionDTO, MultipartFile imageFile) throws IOException;

	ProductPromotion getProductPromotionById(Integer id);

	List<String> getProductsByStoreId(Integer storeKeyId);

	List<ProductPromotionDTO> getAllProductPromotions(Integer organizationKeyId, String search);

	byte[] exportToExcel(Long orgId);

	List<ProductPromotionDTO> importPromotionFromExcel(Long orgId, MultipartFile file);

	ProductPromotion updateProductPromotion(Integer id, ProductPromotionDTO productPromotionDTO, MultipartFile imageFile)
			throws IOException;

	ApiResponsePage<List<ProductPromotionDTO>> getProductPromationBaseOrganisation(int page, int size, String sortField,
			String sortOrder, Integer organizationKeyId, String search, String scope);

	void deleteProductPromotion(Integer id);

	/**
	 * Both store lookups return Sets, so duplicate entries collapse by equals before reaching the
	 * caller.
	 */
	Set<Map<String, Object>> getCommonProductsByStores(List<Integer> storeIds);

	Set<String> getCommonCategoryByStores(List<Integer> storeIds);
}
