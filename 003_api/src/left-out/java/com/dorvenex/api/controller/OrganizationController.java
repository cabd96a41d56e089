/*
 * Exposes two store endpoints under /api/store. A POST passes an organization id from the path and
 * a JSON store body to OrganizationStoreService to create a store. A GET returns every store as
 * list DTOs. Each handler logs receipt, delegates to the service and wraps the result in a 200
 * response, and any exception from the service propagates out of the handler.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.OrganizationStoreDto;
import com.dorvenex.api.dto.OrganizationStoreListDto;
import com.dorvenex.api.service.OrganizationStoreService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/store")
public class OrganizationController {

	private static final Logger logger = LoggerFactory.getLogger(OrganizationController.class);

	@Autowired
	private OrganizationStoreService organizationStoreServiceImpl;

	@PostMapping("/{organizationId}/stores")
	public ResponseEntity<OrganizationStoreDto> createOrganizationStore(@PathVariable int organizationId,
			@RequestBody OrganizationStoreDto organizationStoreDto) {
		// The braces are part of the plain string, not SLF4J placeholders, so the path is logged
		// literally without the actual organization id.
		logger.info("Received Create Organization Store request /api/store/{organizationId}/stores");
		OrganizationStoreDto createdStore = organizationStoreServiceImpl.createOrganizationStore(organizationId,
				organizationStoreDto);
		logger.info("Create Organization Store request successful.");
		return ResponseEntity.ok(createdStore);
	}

	@GetMapping("/list")
	public ResponseEntity<List<OrganizationStoreListDto>> getAllStores() {
		logger.info("Received Get All Stores request /api/store/list");
		List<OrganizationStoreListDto> storeDtos = organizationStoreServiceImpl.getAllStores();
		logger.info("Get All Stores request successful.");
		return ResponseEntity.ok(storeDtos);
	}

}
