/*
 * Contract for brand management. Create and update take a brand DTO plus an image file and may
 * throw IOException, and listing is paged with sort, search and status filters. The remaining
 * methods fetch, delete, change status or build a dropdown list.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.BrandDTO;
import com.dorvenex.api.dto.BrandDropdownDTO;
import com.dorvenex.api.dto.BrandListDTO;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface BrandService {

	BrandListDTO createBrand(BrandDTO brandDTO, MultipartFile image) throws IOException;

	ApiResponsePage<List<BrandListDTO>> getBrandsByOrganization(int page, int size, String sortField, String sortOrder,
			String search, String status);

	BrandListDTO getBrandById(Integer id);

	BrandListDTO updateBrand(Integer id, BrandDTO updatedBrand, MultipartFile image) throws IOException;

	void deleteBrand(Integer id);

	List<BrandDropdownDTO> dropdown();

	String updateStatus(Integer brandId, String status);
}
