package com.dorvenex.api.service;

import com.dorvenex.api.dto.OrganizationStoreDto;
import com.dorvenex.api.dto.OrganizationStoreListDto;

import java.util.List;

public interface OrganizationStoreService {

	List<OrganizationStoreListDto> getAllStores();

	OrganizationStoreDto createOrganizationStore(int organizationKeyId, OrganizationStoreDto organizationStoreDto);
}
