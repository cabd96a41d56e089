/*
 * Exposes REST endpoints under api/organization for organization profiles, uploaded documents,
 * merchant accounts, interest requests, status changes, Excel import and export, and subscription
 * upgrades. Each handler reads request parameters, form fields or a JSON body and passes them to
 * OrganizationService, or to SubscriptionService for the subscription endpoints, then wraps the
 * result in a ResponseEntity. The controller keeps no request state of its own; the services and
 * the logger are its only fields. Two dropdown endpoints use JwtService to read the caller's
 * organization key and type from the bearer token before querying.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.CreateMerchantDTO;
import com.dorvenex.api.dto.OrganizationDTO;
import com.dorvenex.api.dto.OrganizationDropDown;
import com.dorvenex.api.dto.OrganizationListDTO;
import com.dorvenex.api.dto.OrganizationStatsPercentageDTO;
import com.dorvenex.api.dto.OrganizationUpdateDTO;
import com.dorvenex.api.dto.StatusDropdownDto;
import com.dorvenex.api.dto.SubscriptionDTO;
import com.dorvenex.api.dto.SubscriptionDropdownDto;
import com.dorvenex.api.dto.SubscriptionOrgDetails;
import com.dorvenex.api.dto.UpgradeSubscriptionDetailsDTO;
import com.dorvenex.api.dto.UpgradeSubscriptionResponseDTO;
import com.dorvenex.api.dto.UploadDocumentDTO;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.UploadedFile;
import com.dorvenex.api.service.JwtService;
import com.dorvenex.api.service.OrganizationService;
import com.dorvenex.api.service.SubscriptionService;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("api/organization")
public class OrganizationController {

	/**
	 * Assigned by the constructor at the bottom of the class, together with jwtService.
	 */
	@Autowired
	private final OrganizationService orgService;

	@Autowired
	private final JwtService jwtService;

	/**
	 * Not part of the constructor, so Spring must inject it into the field; only the two
	 * subscription endpoints use it.
	 */
	@Autowired
	private SubscriptionService subscriptionService;

	/**
	 * Used only by the subscription endpoints and by the /upload-file error path.
	 */
	private static final Logger logger = LoggerFactory.getLogger(OrganizationController.class);

	@PostMapping("/profile")
	public ResponseEntity<?> createOrg(@RequestBody OrganizationDTO organizationDTO) throws MessagingException {
		// The service returns the saved organization, and its key id is read from that result, so
		// the email step must run after creation.
		OrganizationDTO orgval = orgService.createOrganization(organizationDTO);
		String emailId = orgval.getPrimaryEmailId();
		Integer orgId = orgval.getOrganizationKeyId();
		// If sending throws MessagingException, the exception propagates and the client gets no
		// body, even though createOrganization has already returned.
		orgService.generateVerificationUrlAndSendEmail(emailId, orgId);
		return ResponseEntity.status(HttpStatus.OK).body(orgval);
	}

	@GetMapping("/{Id}")
	public ResponseEntity<?> AllOrgs(@PathVariable Integer Id) throws Exception {
		OrganizationDTO orgs = orgService.getOrganization(Id);
		return new ResponseEntity<>(orgs, HttpStatus.OK);
	}

	@GetMapping("/files/{Id}")
	public ResponseEntity<?> getFile(@PathVariable Integer Id) throws Exception {
		// Returns the stored file records for the organization as a JSON list.
		List<UploadedFile> organizationFile = orgService.getOrganizationFile(Id);
		return new ResponseEntity<>(organizationFile, HttpStatus.OK);
	}

	@PutMapping("/updateFiles/{Id}")
	public ResponseEntity updateImageOrg(@PathVariable Integer Id, @ModelAttribute UploadDocumentDTO uploadfile,
			@RequestParam(required = false) List<MultipartFile> files) throws Exception {
		Map<String, Object> map = new HashMap<>();
		// Each file is saved in its own service call with the same UploadDocumentDTO metadata, so
		// three files mean three setDocuments calls.
		for (int i = 0; i < files.size(); i++) {
			orgService.setDocuments(Id, files.get(i), uploadfile);
		}
		// The reply is the same for any number of files; failures surface only as exceptions from
		// setDocuments.
		map.put("Message", "File Uploaded");
		return ResponseEntity.status(HttpStatus.OK).body(map);
	}

	@DeleteMapping("/DeleteFile/{orgId}/{doc_Id}")
	public ResponseEntity updateImageOrg(@PathVariable Integer orgId, @PathVariable Integer doc_Id) throws Exception {
		Map<String, Object> map = new HashMap<>();
		// The reply is always 200; the message text, not the status code, tells the client which
		// branch ran.
		if (orgId != null && doc_Id != null) {
			orgService.deleteDocuments(orgId, doc_Id);
			map.put("Message", "Deleted Successfully");
		} else if (orgId == null) {
			map.put("Message", "Organization ID not found!");
		} else if (doc_Id == null) {
			map.put("Message", "Document ID not found!");
		}
		return ResponseEntity.status(HttpStatus.OK).body(map);
	}

	@PostMapping("/Files/{Id}")
	public ResponseEntity getImageOrg(@PathVariable Integer Id, @ModelAttribute UploadDocumentDTO uploadfile)
			throws Exception {
		// A POST is used for this lookup so that the UploadDocumentDTO form fields can narrow
		// which documents are returned.
		List<UploadedFile> files = orgService.getDocuments(Id, uploadfile);
		return ResponseEntity.status(HttpStatus.OK).body(files);
	}

	@PutMapping("/updateOrg/{Id}")
	public ResponseEntity updateOrg(@PathVariable Integer Id, @ModelAttribute OrganizationUpdateDTO org1,
			@RequestParam(required = false) List<MultipartFile> files,
			@RequestParam(required = false) MultipartFile image) throws Exception {
		Map<String, Object> map = new HashMap<>();
		// The organization fields and the optional image are handed to the service together.
		orgService.updateOrganization(Id, org1, image);
		// The key is "status " with a trailing space, and clients that read it must match it
		// exactly; the same applies to the delete reply.
		map.put("status ", "Updated Successfully!");
		return ResponseEntity.status(HttpStatus.OK).body(map);
	}

	@DeleteMapping("/deleteOrg/{orgId}")
	public ResponseEntity DeleteOrg(@PathVariable Integer orgId) throws Exception {
		Map<String, Object> map = new HashMap<>();
		// The service's soft delete is used here rather than a hard delete.
		orgService.softDeleteOrganization(orgId);
		map.put("status ", "Deleted Successfully!");
		return ResponseEntity.status(HttpStatus.OK).body(map);
	}

	@GetMapping("/all")
	public ResponseEntity<ApiResponsePage<List<OrganizationListDTO>>> getAllOrganizations(
			@RequestParam(required = false) String search, @RequestParam(defaultValue = "1") Integer pageNo,
			@RequestParam(defaultValue = "10") Integer pageSize,
			@RequestParam(defaultValue = "organizationName") String sortField,
			@RequestParam(defaultValue = "asc") String sortOrder,
			@RequestParam(required = false) Short organizationType, @RequestParam(required = false) String status,
			@RequestParam(required = false) String subscriptionName) {
		// With no parameters this asks for page 1 of 10 rows sorted by organizationName ascending;
		// the search and filter values may be null and are forwarded unchanged.
		ApiResponsePage<List<OrganizationListDTO>> response = orgService.getAllOrganizations(search, pageNo, pageSize,
				sortField, sortOrder, organizationType, status, subscriptionName);
		return ResponseEntity.ok(response);
	}

	@GetMapping("/status-dropdown")
	public List<StatusDropdownDto> getStatusDropdown() {
		// Served as a bare list with no ResponseEntity wrapper, so the status is always 200 unless
		// the service throws.
		return orgService.getAllStatusDropdown();
	}

	@GetMapping("/subscription-dropdown")
	public List<SubscriptionDropdownDto> getSubscriptionDropdown1() {
		return orgService.getSubscriptionDropdownnew();
	}

	@PostMapping("/resendEmail")
	public ResponseEntity<String> generateVerificationUrl(@RequestBody Map<String, String> requestBody)
			throws MessagingException {
		// A missing "emailId" key yields null, which is passed to ResendEmail and echoed in the
		// reply text.
		String emailId = requestBody.get("emailId");
		orgService.ResendEmail(emailId);
		return ResponseEntity.ok("Verification email sent to: " + emailId);
	}

	@PostMapping("/verifyOrg")
	public ResponseEntity<?> VerificationOrg(@RequestBody Map<String, String> requestBody) throws MessagingException {
		// Both the token and the email come from the JSON body; the service's result map is
		// returned as it is.
		String token = requestBody.get("token");
		String emailId = requestBody.get("emailId");
		Map map = orgService.completeOrgVerification(token, emailId);
		return ResponseEntity.status(HttpStatus.OK).body(map);
	}

	@GetMapping("/dropDown")
	public ResponseEntity<?> getOrganizationDropDown(@RequestHeader("Authorization") String authorizationHeader) {
		// Drops the first seven characters, the length of "Bearer ", so the header must carry that
		// prefix; a header shorter than seven characters throws StringIndexOutOfBoundsException.
		String jwtToken = authorizationHeader.substring(7);
		Map<String, Object> claims = jwtService.extractClaims(jwtToken);
		// JSON claims may arrive as Integer or Long depending on their size, so both are accepted;
		// any other type leaves the key null.
		Object organizationKeyIdObject = claims.get("organizationKeyId");
		Integer organizationKeyId = null;
		if (organizationKeyIdObject instanceof Integer) {
			organizationKeyId = (Integer) organizationKeyIdObject;
		} else if (organizationKeyIdObject instanceof Long) {
			organizationKeyId = ((Long) organizationKeyIdObject).intValue();
		}
		Object organizationTypeObject = claims.get("organizationType");
		Short organizationType = null;
		// An Integer claim is narrowed to short, so 3 stays 3 but 40000 becomes -25536.
		if (organizationTypeObject instanceof Integer) {
			organizationType = ((Integer) organizationTypeObject).shortValue();
		} else if (organizationTypeObject instanceof Short) {
			organizationType = (Short) organizationTypeObject;
		}
		// Both values may be null here if the claims were missing or of another type.
		List<OrganizationDropDown> organizationDropDown = orgService.getOrganizationDropDown(organizationType,
				organizationKeyId);
		return ResponseEntity.ok(organizationDropDown);
	}

	@GetMapping("/dropDown/order")
	public ResponseEntity<?> getOrganizationOrder(@RequestHeader("Authorization") String authorizationHeader) {
		// Reads the token the same way as /dropDown, so the same Bearer prefix rule applies.
		String jwtToken = authorizationHeader.substring(7);
		Map<String, Object> claims = jwtService.extractClaims(jwtToken);
		// Resolves the key with the same Integer-or-Long handling as /dropDown.
		Object organizationKeyIdObject = claims.get("organizationKeyId");
		Integer organizationKeyId = null;
		if (organizationKeyIdObject instanceof Integer) {
			organizationKeyId = (Integer) organizationKeyIdObject;
		} else if (organizationKeyIdObject instanceof Long) {
			organizationKeyId = ((Long) organizationKeyIdObject).intValue();
		}
		// Resolves the type with the same Integer-or-Short narrowing as /dropDown.
		Object organizationTypeObject = claims.get("organizationType");
		Short organizationType = null;
		if (organizationTypeObject instanceof Integer) {
			organizationType = ((Integer) organizationTypeObject).shortValue();
		} else if (organizationTypeObject instanceof Short) {
			organizationType = (Short) organizationTypeObject;
		}
		// Only the service call differs from /dropDown: it uses getOrganizationOrder with the same
		// two claim values.
		List<OrganizationDropDown> organizationDropDown = orgService.getOrganizationOrder(organizationType,
				organizationKeyId);
		return ResponseEntity.ok(organizationDropDown);
	}

	@GetMapping("/exportExcel")
	public ResponseEntity<byte[]> exportOrganizationsToExcel() {
		try {
			byte[] excelFile = orgService.generateExcelForOrganizations();
			HttpHeaders headers = new HttpHeaders();
			// The attachment disposition makes browsers save the bytes as organizations_data.xlsx
			// rather than display them.
			headers.add("Content-Disposition", "attachment; filename=organizations_data.xlsx");
			return ResponseEntity.ok().headers(headers).contentType(MediaType.APPLICATION_OCTET_STREAM)
					.body(excelFile);
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
		}
	}

	@PostMapping("/importExcel")
	public ResponseEntity<List<OrganizationDTO>> importOrganizationsFromExcel(@RequestParam("file") MultipartFile file) {
		try {
			// Returns the organizations the service built from the workbook.
			List<OrganizationDTO> importedOrganizations = orgService.importOrganizationsFromExcel(file);
			return ResponseEntity.ok().body(importedOrganizations);
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
		}
	}

	@GetMapping("/stats")
	public OrganizationStatsPercentageDTO getOrganizationStats() {
		// Returned directly, so it is serialized with a 200 status.
		return orgService.getOrganizationStatsPercentage();
	}

	@PatchMapping("/{organizationKeyId}/status")
	public ResponseEntity<Organization> updateOrganizationStatus(@PathVariable Integer organizationKeyId,
			@RequestParam("action") String action) {
		// The action string is interpreted by the service; the updated entity itself is serialized
		// back.
		Organization updatedOrganization = orgService.updateOrganizationStatus(organizationKeyId, action);
		return new ResponseEntity<>(updatedOrganization, HttpStatus.OK);
	}

	@PostMapping("/create-merchant-account")
	public ResponseEntity<OrganizationDTO> createMerchantAccount(@RequestBody CreateMerchantDTO organization) {
		OrganizationDTO updatedOrganization = orgService.createMerchantAccount(organization);
		// Replies 201 Created with the DTO the service returns.
		return new ResponseEntity<>(updatedOrganization, HttpStatus.CREATED);
	}

	@PutMapping("/update-merchant-account")
	public ResponseEntity<String> updateMerchantAccount(@RequestParam long id,
			@ModelAttribute CreateMerchantDTO organization,
			@RequestParam(value = "files", required = false) List<MultipartFile> files) {
		orgService.updateMerchantAccount(id, organization, files);
		return new ResponseEntity<>("Organization details have been successfully updated.", HttpStatus.OK);
	}

	@PostMapping("/import/organization")
	public ResponseEntity<?> importExcelFiles(@RequestParam("file") MultipartFile file) throws IOException {

		// An empty upload is rejected with 400 before any name check.
		if (file.isEmpty()) {
			return ResponseEntity.badRequest().body("Please select a file to upload.");
		}

		String originalFilename = file.getOriginalFilename();

		// The check is case-insensitive and looks only at the file name: "Orgs.XLSX" passes,
		// "orgs.csv" gets 400, and the content is not inspected here.
		if (!originalFilename.toLowerCase().endsWith(".xls") && !originalFilename.toLowerCase().endsWith(".xlsx")) {
			return ResponseEntity.badRequest().body("Only Excel files with .xls or .xlsx extension are allowed.");
		}

		orgService.importOrganization(file);

		// A 200 is returned once importOrganization returns; an IOException from it propagates
		// instead.
		return new ResponseEntity<>("File Access Successfully", HttpStatus.OK);
	}

	@GetMapping("/interested")
	public ResponseEntity<ApiResponsePage<List<OrganizationListDTO>>> getInterestedOrganizations(
			@RequestParam(value = "page", defaultValue = "1") int page,
			@RequestParam(value = "size", defaultValue = "10") int size,
			@RequestParam(value = "sortField", defaultValue = "organizationKeyId") String sortField,
			@RequestParam(value = "sortOrder", defaultValue = "desc") String sortOrder,
			@RequestParam(value = "search", required = false) String search,
			@RequestParam(value = "filterStatus", required = false) String filterStatus) {

		// The defaults give page 1 of 10 rows, newest organizationKeyId first.
		ApiResponsePage<List<OrganizationListDTO>> response = orgService.getInterested(page, size, sortField, sortOrder,
				search, filterStatus);

		return ResponseEntity.ok(response);
	}

	@PutMapping("/{organizationKeyId}/interest/status")
	public ResponseEntity<String> updateOrganizationInterestedStatus(@PathVariable Integer organizationKeyId,
			@RequestParam String action) {
		// The service decides the outcome from the action and returns the message text sent to the
		// client.
		String responseMessage = orgService.updateOrganizationInterestedStatus(organizationKeyId, action);
		return ResponseEntity.ok(responseMessage);
	}

	@PutMapping("/{organizationKeyId}/re-interested")
	public ResponseEntity<String> reInterested(@PathVariable int organizationKeyId) {
		// The path value binds to a primitive int, so a non-numeric id is rejected during binding
		// before the service runs.
		String responseMessage = orgService.reInterested(organizationKeyId);
		return ResponseEntity.ok(responseMessage);
	}

	@PatchMapping("/update-free-subscription/{organizationKeyId}")
	public ResponseEntity<String> updateMerchantAccount(@PathVariable Integer organizationKeyId,
			@RequestParam(required = false) Date endDate, @RequestParam(required = false) Boolean activationPlan) {
		// Both parameters are optional and may reach the service as null; the reply uses 201
		// Created even though this is a PATCH.
		String response = orgService.freeSubscriptionUpdate(organizationKeyId, endDate, activationPlan);
		return new ResponseEntity<>(response, HttpStatus.CREATED);
	}

	@GetMapping("/subscriptions/dropdown")
	public ResponseEntity<List<SubscriptionDTO>> getSubscriptionDropdown() {
		List<SubscriptionDTO> subscriptions = subscriptionService.getSubscriptionAndDropDown();

		// get all subscriptions with the free plan excluded.
		subscriptions = subscriptions.stream()
				.filter(subs -> subs.getName() == null || !subs.getName().equalsIgnoreCase("free")
						|| subs.getName().equalsIgnoreCase("Free-Yearly"))
				.toList();

		logger.info("successfully  get Subscription for organizationDropdown");
		return new ResponseEntity<>(subscriptions, HttpStatus.OK);
	}

	// get subscription details by subscription name.
	@GetMapping("/subscriptions/details")
	public ResponseEntity<?> getSubscriptionDetails(@RequestParam String subscriptionName) {
		// Looks the subscription up by its name, not by id.
		SubscriptionOrgDetails subscriptions = subscriptionService.getSubscriptionOrgDetails(subscriptionName);
		logger.info("successfully  get Subscription Detatils");
		return new ResponseEntity<>(subscriptions, HttpStatus.OK);
	}

	// update subscription method. it is updating new subscription details
	@PutMapping("/{organizationKeyId}/upgrade_subscription")
	public ResponseEntity<?> upgradeSubscriptionDetails(@RequestHeader("Authorization") String authorizationHeader,
			@PathVariable Integer organizationKeyId,
			@RequestBody UpgradeSubscriptionDetailsDTO upgradeSubscriptionDetailsDTO) {

		// The service returns the resulting upgrade details, which are sent back with 200.
		UpgradeSubscriptionDetailsDTO upgradeSubscriptionDetailsDTO1 = orgService
				.upgradeSubscriptionDetails(organizationKeyId, upgradeSubscriptionDetailsDTO);
		return new ResponseEntity<>(upgradeSubscriptionDetailsDTO1, HttpStatus.OK);
	}

	@PostMapping("/upload-file")
	public ResponseEntity<String> uploadFile(@RequestParam("file") MultipartFile file) {
		try {
			// The service stores the file and returns a URL string as the body.
			String fileUrl = orgService.getPathUrl(file);
			return ResponseEntity.ok(fileUrl);
		} catch (IOException e) {
			logger.error("File upload failed", e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body("File upload failed: " + e.getMessage());
		}
	}

	@GetMapping("/dropdown")
	public ResponseEntity<List<String>> getUserTypeDropdown() {
		// A plain list of strings from the service, returned with 200.
		List<String> userTypes = orgService.getDropdown();
		return new ResponseEntity<>(userTypes, HttpStatus.OK);
	}

	@GetMapping("/{organizationKeyId}/upgrade-subscription")
	public ResponseEntity<UpgradeSubscriptionResponseDTO> getUpgradeSubscriptionDetails(
			@PathVariable Integer organizationKeyId, @RequestParam Integer newSubscriptionId) throws Throwable {

		// The service works out the upgrade against the requested new subscription id; the
		// signature allows any Throwable from it to propagate.
		UpgradeSubscriptionResponseDTO response = orgService.findFirstByOrganizationSubscriptionOrderByPaymentDateDesc(
				organizationKeyId, newSubscriptionId);
		return ResponseEntity.ok(response);
	}

	@GetMapping("/status-counts")
	public ResponseEntity<Map<String, Long>> getStatusCounts() {
		// Map of status name to count, built by the service.
		Map<String, Long> statusCounts = orgService.getStatusCounts();
		return ResponseEntity.ok(statusCounts);
	}

	@GetMapping("/card-counts")
	public ResponseEntity<Map<String, Long>> getCardCounts() {
		// Another name-to-count map, built by getCardDetails.
		Map<String, Long> statusCounts = orgService.getCardDetails();
		return ResponseEntity.ok(statusCounts);
	}

	@GetMapping("/org-type")
	public ResponseEntity<?> getOrgType() {
		// The service result is returned as it is with 200.
		return ResponseEntity.ok(orgService.getUserTypeAll());
	}

	// Manufacture have created Merchant
	
	@PostMapping("/manufacture/create-merchant")
	public ResponseEntity<OrganizationDTO> createMerchantAccountByManufacture(@RequestBody CreateMerchantDTO organization) {
		OrganizationDTO updatedOrganization = orgService.createMerchantAccountByManufacture(organization);
		return new ResponseEntity<>(updatedOrganization, HttpStatus.CREATED);
	}

	@PutMapping("/manufacture/update-merchant-account")
	public ResponseEntity<String> updateMerchantAccountByManufacture(@RequestParam long id,
			@ModelAttribute CreateMerchantDTO organization,
			@RequestParam(value = "files", required = false) List<MultipartFile> files) {
		// Same parameters as /update-merchant-account, sent to the manufacture variant of the
		// service.
		orgService.updateMerchantAccountByManufacture(id, organization, files);
		return new ResponseEntity<>("Organization details have been successfully updated.", HttpStatus.OK);
	}
	
	@GetMapping("/manufacture/created-merchant")
	public ResponseEntity<ApiResponsePage<List<OrganizationListDTO>>> getCreatdMerchantByManufacture(@RequestParam(value = "page", defaultValue = "1") int page,
	        @RequestParam(value = "size", defaultValue = "10") int size,
	        @RequestParam(value = "sortField", defaultValue = "organizationKeyId") String sortField,
	        @RequestParam(value = "sortOrder", defaultValue = "desc") String sortOrder,
	        @RequestParam(value = "search", required = false) String search,
	        @RequestParam(value = "filterStatus", required = false) String filter) {

		 // The filterStatus query parameter binds to the local name filter; the defaults are page
		 // 1, size 10, key descending.
		 ApiResponsePage<List<OrganizationListDTO>> response = orgService.getCreatdMerchantByManufacture(page, size, sortField, sortOrder, search, filter);
	    return ResponseEntity.ok(response);
	}
	
	
	@GetMapping("/dropDown/merchant")
	public ResponseEntity<?> getMerchant() {
		// Takes no token or filter, unlike the other dropdown endpoints.
		List<OrganizationDropDown> organizationDropDown = orgService.getMerchant();
		return ResponseEntity.ok(organizationDropDown);
	}
	
	@PatchMapping("/approve/{id}")
    public ResponseEntity<String> approveMerchant(@PathVariable("id") int id) {
        // The id binds to a primitive int; the service returns the reply text.
        String responseMessage = orgService.approveMerchant(id);
        return ResponseEntity.ok(responseMessage);
	}
	
	
	@PostMapping(value = "/upload-file/merchant" )
	public ResponseEntity<String> getPathUrlMerchant(@RequestParam("file") MultipartFile file) throws IOException {
		String fileUrl = orgService.getPathUrlMerchant(file);
		return ResponseEntity.ok(fileUrl);
	}
	
	@PutMapping(value = "/update/merchant/{id}")
	public ResponseEntity<String> updateMerchant(@PathVariable("id") int id, 
	        @ModelAttribute CreateMerchantDTO orgdto,
	        @RequestParam(required = false) MultipartFile image) throws IOException {
	    // Form fields and an optional image, like /updateOrg, but handled by the merchant update
	    // in the service.
	    String response = orgService.updateMerchant(id, orgdto, image);
	    return ResponseEntity.ok(response);
	}

	 @GetMapping("/complete-org-verification")
	    public ResponseEntity<Map<String, Object>> completeOrgVerification(
	            @RequestParam("token") String token,
	            @RequestParam("emailId") String emailId) {
	        Map<String, Object> result = orgService.completeOrgVerificationMerchant(token, emailId);
	        return ResponseEntity.ok(result);
	    }
	 
	 @PostMapping("/generate-verification")
	    public ResponseEntity<String> generateVerificationUrlAndSendEmail(
	            @RequestParam("emailId") String emailId) throws MessagingException {
	        // The email arrives as a request parameter, not a JSON body as in /resendEmail;
	        // MessagingException propagates.
	        String result = orgService.generateVerificationUrlAndSendEmailMerchant(emailId);
	        return ResponseEntity.ok(result);
	    }


	/**
	 * Spring uses this constructor to supply the two final services.
	 */
	public OrganizationController(final OrganizationService orgService, final JwtService jwtService) {
		this.orgService = orgService;
		this.jwtService = jwtService;
	}

}
