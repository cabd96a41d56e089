/*
 * Declares organization store management. It covers creation with an optional image, paged and
 * filtered listing, update, status change and deletion, Excel export, import and sample download,
 * drop-down lists, category and store type creation, geocoding, and status counts.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.OrganizationStoreDropDown;
import com.dorvenex.api.dto.OrganizationStoreDto;
import com.dorvenex.api.dto.OrganizationStoreListDto;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.StoreType;
import com.dorvenex.api.entity.SupportCategory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface OrganizationStoreService {

	List<OrganizationStoreListDto> getAllStores();

	OrganizationStoreDto createOrganizationStore(int organizationKeyId, OrganizationStoreDto organizationStoreDto);

	/**
	 * Overload of the method above that also takes an image file and may throw IOException.
	 */
	OrganizationStoreDto createOrganizationStore(int organizationId, OrganizationStoreDto organizationStoreDto,
			MultipartFile imageFile) throws IOException;

	/**
	 * Returns one page wrapped in ApiResponsePage, filtered by the search, storeType and status
	 * strings.
	 */
	ApiResponsePage<List<OrganizationStoreDto>> getAllStoresByOrganizationId(int organizationId, String search, int page,
			int size, String storeType, String status);

	OrganizationStoreDto updateOrganizationStore(Integer storeId, OrganizationStoreDto organizationStoreDto,
			MultipartFile imageFile) throws IOException;

	void SoftDeleteStore(Integer organizationId, Integer storeId);

	List<OrganizationStoreDropDown> getOrganizationStoreDropDown(Integer organizationKeyId);

	byte[] generateExcelForOrganizationStores(Integer organizationKeyId) throws IOException;

	/**
	 * One of two Excel import entry points. This one takes the organization key as Long and
	 * returns stores; importOrganizationStore takes only the file.
	 */
	List<OrganizationStore> importStoresFromExcel(Long organizationKeyId, MultipartFile file);

	OrganizationStoreDto updateStoreStatus(Integer id, String action);

	void importOrganizationStore(MultipartFile file) throws IOException;

	/**
	 * Overload that narrows the drop-down by country and by lists of states and cities rather than
	 * by organization key alone.
	 */
	List<OrganizationStoreDropDown> getOrganizationStoreDropDown(String country, List<String> state, List<String> city,
			Integer id);

	byte[] downloadSampleExcel() throws IOException;

	/**
	 * Unlike getAllStoresByOrganizationId, this method takes the organization id after the paging
	 * and sort arguments, so positional callers must keep this order.
	 */
	ApiResponsePage<List<OrganizationStoreDto>> getAllStoresByOrganization(int page, int size, String sortField,
			String sortOrder, String search, int organizationId, String type);

	SupportCategory createCategory(String categoryName);

	StoreType createStoreType(String storeTypeName);

	List<String> getDowndropStoreType();

	Map<String, Object> getLatLongFromCityAndPincode(String city, String pincode, String country);

	Map<String, Object> geocodeAddress(String address, String city, String state, String postalCode, String country);

	Map<String, Object> geocodeByDigiPin(String digipin, String country);

	Map<String, Long> getStatusCounts();
}
