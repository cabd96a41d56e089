/*
 * Contract for imports of uploaded files. createAndGetHeader takes the file and import details and
 * returns a header DTO, which importOrganizationStoresValidate then takes together with the file.
 * Store and store-type entries are edited by id, and a whole import is approved through an
 * ImportList. Listing is paged and filtered by type and by the approved, processed and active
 * flags. Other members return country, state and city sets, create support categories and store
 * types, delete imports, change status and give a sample Excel file as bytes.
 */
package com.dorvenex.api.service;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Set;

import org.springframework.web.multipart.MultipartFile;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.ImportDto;
import com.dorvenex.api.dto.ImportHeaderDTO;
import com.dorvenex.api.dto.ImportList;
import com.dorvenex.api.dto.StoreImport;
import com.dorvenex.api.dto.StoreTypeTempDTO;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.StoreType;
import com.dorvenex.api.entity.SupportCategory;

public interface ImportService {

	ApiResponsePage<List<ImportDto>> getImportByOrg(int page, int size, String sortField, String sortOrder,
			String search, String type, Boolean isApproved, Boolean isProcessed, Boolean isActive);

	ImportHeaderDTO createAndGetHeader(MultipartFile file, ImportDto importDto) throws IOException;

	String importOrganizationStoresValidate(MultipartFile file, ImportHeaderDTO importHeaderDTO)
			throws IOException, ParseException;

	Set<String> getLocationCountry() throws IOException, ParseException;

	Set<String> getLocationStates(String countryname) throws IOException, ParseException;

	Set<String> getLocationCities(String stateName) throws IOException, ParseException;

	ImportList getImportData(int importId);

	StoreImport updateStoreImport(int id, StoreImport storeTemp) throws IOException, ParseException;

	StoreTypeTempDTO updateStoreType(int id, StoreTypeTempDTO storeTypeTempDTO);

	String setApprovedImport(ImportList importList) throws IOException, ParseException;

	String delete(int importId);

	SupportCategory createCategory(String categoryName);

	StoreType createStoreType(String typeName, Organization organization);

	byte[] downloadSampleExcel(String type) throws IOException;

	String changeStatus(int id, String status);
}
