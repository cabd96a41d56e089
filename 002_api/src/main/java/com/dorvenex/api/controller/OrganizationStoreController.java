/*
 * Exposes HTTP endpoints for managing an organization's stores: create, update, status change,
 * soft delete, paged listings, dropdowns, Excel import and export, store categories and types, and
 * geocoding lookups. Almost every endpoint forwards its inputs to OrganizationStoreService and
 * wraps the result; the category listing instead reads SupportCategoryRepository directly. The
 * Excel export and the /import endpoint take the organization from the organizationKeyId claim of
 * the bearer token, decoded through JwtService, rather than from the URL. The three field-injected
 * collaborators are the only shared state.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.OrganizationStoreDropDown;
import com.dorvenex.api.dto.OrganizationStoreDto;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.StoreType;
import com.dorvenex.api.entity.SupportCategory;
import com.dorvenex.api.repo.SupportCategoryRepository;
import com.dorvenex.api.service.JwtService;
import com.dorvenex.api.service.OrganizationStoreService;

import io.micrometer.common.util.StringUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/organization-stores")
public class OrganizationStoreController {

    @Autowired
    private OrganizationStoreService organizationStoreService;

    @Autowired
    private SupportCategoryRepository supportCategoryRepository;

    @Autowired
    private JwtService jwtService;

    // Create Organization-specific Store (POST) with an optional image upload
    @PostMapping("/{organizationId}")
    public ResponseEntity<OrganizationStoreDto> createOrganizationStore(
            @PathVariable int organizationId,
            @ModelAttribute OrganizationStoreDto organizationStoreDto,
            @RequestParam(value = "imageFile", required = false) MultipartFile imageFile) throws IOException {

        // The organization comes from the path while the store fields bind from form data, which
        // is why the DTO uses @ModelAttribute rather than a JSON body; when no imageFile part is
        // sent it is passed on as null.
        OrganizationStoreDto createdStore = organizationStoreService.createOrganizationStore(organizationId, organizationStoreDto,imageFile);
        // Creation answers 201 with the service's DTO, whereas update answers 200.
        return new ResponseEntity<>(createdStore, HttpStatus.CREATED);
    }

    // Get Stores by Organization with Pagination and Search
    @GetMapping("/all-organization-stores/{organizationId}")
    public ResponseEntity<ApiResponsePage<List<OrganizationStoreDto>>> getAllStoresByOrganizationId(
            @PathVariable int organizationId,
            @RequestParam(required = false) String search,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(required = false) String storeType,
            @RequestParam(required = false) String status) {

        // Validate pagination params
        if (page < 1) {
            // Pages are 1-based: page=1&size=10 asks for the first ten stores, and page=0 or a
            // negative page is refused here before the service is called.
            throw new IllegalArgumentException("Page number must be greater than or equal to 1");
        }
        if (size < 1) {
            // Size must be at least 1 for the same reason, so size=0 never reaches the service.
            throw new IllegalArgumentException("Page size must be greater than or equal to 1");
        }

        // Fetch paginated stores
        ApiResponsePage<List<OrganizationStoreDto>> response =
                organizationStoreService.getAllStoresByOrganizationId(organizationId, search, page, size, storeType, status);

        // Return response with fetched stores
        return ResponseEntity.ok(response);
    }

    // Update Organization-specific Store (PUT) with an optional image upload
    @PutMapping("/{storeId}")
    public ResponseEntity<OrganizationStoreDto> updateOrganizationStore(
            @PathVariable Integer storeId,
            @ModelAttribute OrganizationStoreDto organizationStoreDto,
            @RequestParam(value = "imageFile", required = false) MultipartFile imageFile) throws IOException {
        
        // storeId alone identifies the store; no organization id is taken here, and a missing
        // imageFile is passed on as null.
        OrganizationStoreDto updatedStore = organizationStoreService.updateOrganizationStore(storeId, organizationStoreDto,imageFile);
        return ResponseEntity.ok(updatedStore);
    }


    /**
     * Passes both the organization and store ids to the service's soft delete and answers 200 with
     * a fixed text message rather than the store, so the client gets no record back.
     */
    @DeleteMapping("/{organizationId}/store/{storeId}")
    public ResponseEntity<?> SoftDeleteStore(@PathVariable Integer organizationId, @PathVariable Integer storeId) {
    	organizationStoreService.SoftDeleteStore(organizationId, storeId);
        return ResponseEntity.ok("Store Soft Deleted Successfully");

    }
    
    /**
     * organizationKeyId is mandatory, so Spring rejects a request without it before this method
     * runs.
     */
    @GetMapping("/dropDown")
    public ResponseEntity<?> getOrganizationDropDown( @RequestParam(required = true) Integer organizationKeyId  ){

    	List<OrganizationStoreDropDown> organizationStoreDropDown = organizationStoreService.getOrganizationStoreDropDown(organizationKeyId);
    	
    	return ResponseEntity.ok(organizationStoreDropDown);
    }

    @GetMapping("/exportExcel")
    public ResponseEntity<byte[]> exportOrganizationStoresToExcel(@RequestHeader("Authorization") String authorizationHeader) throws Exception {
        // Extract JWT token from Authorization header (removing "Bearer " prefix)
        String jwtToken = authorizationHeader.substring(7);

        // Extract claims from the JWT token
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);
        System.out.println(claims);

        // Get organization key ID from claims
        Object organizationKeyIdObject = claims.get("organizationKeyId");
        // organizationKeyId stays null when the claim is absent or of any type other than Integer
        // or Long, and that null is passed on to the Excel generator.
        Integer organizationKeyId = null;

        // Safely cast based on the expected type
        if (organizationKeyIdObject instanceof Integer) {
            organizationKeyId = (Integer) organizationKeyIdObject;
        } else if (organizationKeyIdObject instanceof Long) {
            // If it's a Long, cast it to Integer (assuming it's within range)
            organizationKeyId = ((Long) organizationKeyIdObject).intValue();
        }

        // Generate the Excel file content using the service method
        byte[] excelFile = organizationStoreService.generateExcelForOrganizationStores(organizationKeyId);

        // Set HTTP headers for the response
        HttpHeaders headers = new HttpHeaders();
        // Content-Disposition attachment makes browsers download the bytes as
        // organization_stores_data.xlsx instead of displaying them; the octet-stream type set
        // below keeps the payload generic.
        headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=organization_stores_data.xlsx");

        // Return the response with the generated Excel file
        return ResponseEntity.ok()
                .headers(headers)
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(excelFile);
    }

    @PostMapping("/import")
    public ResponseEntity<?> importStores(
            @RequestHeader("Authorization") String authorizationHeader,
            @RequestParam("file") MultipartFile file) {

        // Drops the first seven characters, the "Bearer " prefix, before decoding the token into
        // claims.
        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);
        // Get organization key ID from claims
        Object orgKeyId = claims.get("organizationKeyId");
        // The claim is widened to Long here, the reverse of the export endpoint which narrows it
        // to Integer; an absent or differently typed claim leaves orgId null for the service.
        Long orgId = null;

        if (orgKeyId instanceof Integer) {
            orgId = ((Integer) orgKeyId).longValue();
        } else if (orgKeyId instanceof Long) {
            orgId = (Long) orgKeyId;
        }

        List<OrganizationStore> importedStores = organizationStoreService.importStoresFromExcel(orgId, file);
        // The imported entities themselves, not DTOs, are serialized into the 200 response.
        return new ResponseEntity<>(importedStores, HttpStatus.OK);
    }

    @PatchMapping("/{id}/status")
    public ResponseEntity<OrganizationStoreDto> updateStoreStatus(@PathVariable Integer id, @RequestParam("action") String action) {
        // action is passed through as a plain string with no check in this method; interpreting it
        // is left to the service, and the resulting store DTO is returned with 200.
        OrganizationStoreDto storeStatus = organizationStoreService.updateStoreStatus(id, action);
        return new ResponseEntity<>(storeStatus, HttpStatus.OK);
    }


    @GetMapping("/category")
    public ResponseEntity<Set<String>> getSupportCategories() {
        // Only categories whose model category is the literal "Store" are read, straight from the
        // repository without going through the service.
        List<SupportCategory> supportCategories = supportCategoryRepository.findByModelCategory("Store");

        if (supportCategories == null || supportCategories.isEmpty()) {
            // No matching rows gives 404 with an empty set as body, so clients still receive a
            // JSON array rather than an empty body.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Collections.emptySet());
        }

        // Use a Set to avoid duplicates of category names
        Set<String> categories = supportCategories.stream()
                .map(SupportCategory::getCategory)
                .collect(Collectors.toSet());  // Collect into a Set to avoid duplicates

        // Collectors.toSet gives no order guarantee, so category names may come back in any order
        // between calls.
        return ResponseEntity.ok(categories);
    }

    
    @PostMapping("/import/organization")
    public ResponseEntity<?> importExcelFiles(@RequestParam("file") MultipartFile file) throws IOException {
        // An empty upload is refused with 400 before any name check.
        if (file.isEmpty()) {
            return ResponseEntity.badRequest().body("Please select a file to upload.");
        }

        String originalFilename = file.getOriginalFilename();
        // The extension test lowercases the name, so Stores.XLSX passes and stores.csv gets 400; a
        // null or blank original filename skips the test entirely and goes on to import.
        if (StringUtils.isNotBlank(originalFilename) && !(originalFilename.toLowerCase().endsWith(".xls") || originalFilename.toLowerCase().endsWith(".xlsx"))) {
            return ResponseEntity.badRequest().body("Only Excel files with .xls or .xlsx extension are allowed.");
        }

        organizationStoreService.importOrganizationStore(file);
        // Success is a fixed text message with 200; nothing about the imported rows is returned.
        return new ResponseEntity<>("File Access Successfully", HttpStatus.OK);  
    }

    @GetMapping("/promotion/dropdown")
    public ResponseEntity<List<OrganizationStoreDropDown>> getOrganizationStoreDropDown(@RequestParam(required = false) String country, 
                                                                                        @RequestParam(required = false) List<String> state, 
                                                                                        @RequestParam(required = false) List<String> city,
                                                                                        @RequestParam(required = false) Integer id) {
        // All four filters are optional and are handed over as bound, so any of them may be null;
        // state and city accept repeated parameters as lists.
        List<OrganizationStoreDropDown> dropdowns = organizationStoreService.getOrganizationStoreDropDown(country, state, city, id);
        return new ResponseEntity<>(dropdowns, HttpStatus.OK);
    }


    @GetMapping("/sample-excel")
    public ResponseEntity<byte[]> downloadSampleExcel() throws IOException {
        byte[] bytes = organizationStoreService.downloadSampleExcel();

        HttpHeaders headers = new HttpHeaders();
        // The service's bytes are sent unchanged as a download named
        // sample_organization_store.xlsx.
        headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=sample_organization_store.xlsx");

        return ResponseEntity.ok()
                .headers(headers)
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(bytes);
    }


    // Get Stores by Organization with Pagination, Sorting, and Search
    @GetMapping("/organization/{organizationId}")
    public ResponseEntity<ApiResponsePage<List<OrganizationStoreDto>>> getAllStoresByOrganization(

            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(defaultValue = "storeUniqueName") String sortField,
            @RequestParam(defaultValue = "asc") String sortOrder,
            @RequestParam(required = false) String search,
            @PathVariable int organizationId,
            @RequestParam(required = false) String type) {

        // Fetch paginated stores
        ApiResponsePage<List<OrganizationStoreDto>> response =
                organizationStoreService.getAllStoresByOrganization(page, size, sortField, sortOrder, search, organizationId, type);

        // Sorting defaults to storeUniqueName ascending, search and type are optional, and page
        // and size are passed on exactly as received.
        return ResponseEntity.ok(response);
    }
    
    @PostMapping("/category")
    public ResponseEntity<SupportCategory> createCategory(@RequestParam String categoryName) {
        // Both creation endpoints here take the name as a request parameter, not a body, and
        // return the saved entity with 200.
        SupportCategory category = organizationStoreService.createCategory(categoryName);
        return ResponseEntity.ok(category);
    }
    
    @PostMapping("/store-type")
    public ResponseEntity<StoreType> createStoreType(@RequestParam String storeTypeName) {
        StoreType storeType = organizationStoreService.createStoreType(storeTypeName);
        return ResponseEntity.ok(storeType);
    }
    
    @GetMapping("/dropdown/type")
    public ResponseEntity<List<String>> getDropdownStoreTypes() {
        // Returns plain store-type names for a dropdown, exactly as produced by the service.
        List<String> storeTypes = organizationStoreService.getDowndropStoreType();
        return ResponseEntity.ok(storeTypes);
    }
    
    @GetMapping("/lat/long")
    public ResponseEntity<Map<String, Object>> getLatLongByCityAndPincode(
            @RequestParam String city,
            @RequestParam String pincode,
            @RequestParam String country) {

        // city, pincode and country are all required, so a missing one fails with 400 before the
        // service runs.
        return ResponseEntity.ok(organizationStoreService.getLatLongFromCityAndPincode(city, pincode, country));
    }
    
    @GetMapping("/geocode")
    public ResponseEntity<Map<String, Object>> geocodeAddress(
            @RequestParam(required = false) String address,
            @RequestParam(required = false) String city,
            @RequestParam(required = false) String state,
            @RequestParam(required = false) String postalCode,
            @RequestParam(required = false) String country) {
        
        // Every address part is optional here; which combination is enough to geocode is decided
        // by the service.
        return ResponseEntity.ok(organizationStoreService.geocodeAddress(address, city, state, postalCode, country));
    }

    @GetMapping("/geocodebydigipin")
    public ResponseEntity<Map<String, Object>> geocodeDigipin(
            @RequestParam(required = true) String digipin,
            @RequestParam (required = false) String country) {
        
        // digipin is required while country may be omitted and reach the service as null.
        return ResponseEntity.ok(organizationStoreService.geocodeByDigiPin(digipin, country));
    }

    @GetMapping("/status-counts")
    public ResponseEntity<Map<String, Long>> getStatusCounts() {
        // Counts come back as a map from status label to count, with no organization filter
        // applied in this method.
        return ResponseEntity.ok(organizationStoreService.getStatusCounts());
    }
}
