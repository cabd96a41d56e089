/*
 * Contract for a paged, sortable and searchable list of master brands.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.MasterBrandDTO;

import java.util.List;

public interface MasterBrandService {

	ApiResponsePage<List<MasterBrandDTO>> getMasterBrand(int page, int size, String sortField, String sortOrder, String search);
}
