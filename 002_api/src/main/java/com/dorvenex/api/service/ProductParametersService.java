/*
 * Declares product parameter create, read, update and delete, with a paged listing filtered by
 * search and status, an action-driven status change, and a dropdown built from a list of category
 * ids.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.ProductParameterListDTO;

import java.util.List;
import java.util.Map;

public interface ProductParametersService {

	ProductParameterListDTO createProductParameter(ProductParameterListDTO productParameterDTO);

	ApiResponsePage<List<ProductParameterListDTO>> getProductParametersByOrganization(int page, int size, String sortField,
			String sortOrder, String search, String status);

	ProductParameterListDTO getProductParameterById(Long id);

	ProductParameterListDTO updateProductParameter(Long id, ProductParameterListDTO updatedProductParameter);

	/**
	 * Takes a primitive long, while the other id methods take Long.
	 */
	void deleteProductParameter(long id);

	List<Map<String, Object>> getDropDown(List<Integer> categoryId);

	void statusUpdateProductParameter(Long id, String action);
}
