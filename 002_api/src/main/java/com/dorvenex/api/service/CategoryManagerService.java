/*
 * Contract for category managers, shaped like the brand contract. Create and update carry an image
 * upload and may throw IOException, listing is paged with sort field, order, search and status,
 * and status changes go through an action string. Two dropdown builders are declared: one plain
 * and one that takes a name.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.CategoryManagerDTO;
import com.dorvenex.api.dto.CategoryManagerDropdownDTO;
import com.dorvenex.api.dto.CategoryManagerListDTO;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface CategoryManagerService {

	CategoryManagerListDTO createCategoryManager(CategoryManagerDTO categoryManagerDTO, MultipartFile image) throws IOException;

	ApiResponsePage<List<CategoryManagerListDTO>> getCategoryManagersByOrganization(int page, int size, String sortField,
			String sortOrder, String search, String status);

	CategoryManagerListDTO getCategoryManagerById(Integer id);

	CategoryManagerListDTO updateCategoryManager(Integer id, CategoryManagerDTO updatedCategoryManager, MultipartFile image)
			throws IOException;

	void deleteCategoryManager(Integer id);

	void statusUpdateCategoryManager(Integer id, String action);

	List<CategoryManagerDropdownDTO> dropdown();

	List<CategoryManagerDropdownDTO> dropdownCategoryProduct(String name);
}
