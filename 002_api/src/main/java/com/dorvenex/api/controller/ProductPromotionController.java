/*
 * Handles product promotions under /api/promotions through ProductPromotionService. It covers
 * form-bound create and update with an optional image, lookups, listings, soft delete with
 * restore, hard delete, store product and category lookups, and spreadsheet export and import. The
 * two listings take the organization key as an optional query parameter. Export and import instead
 * derive it from the caller's bearer token through JwtService, using the private orgId helper.
 * Create, read and update return the ProductPromotion entity itself, while the lists return
 * ProductPromotionDTO.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.ProductPromotionDTO;
import com.dorvenex.api.entity.ProductPromotion;
import com.dorvenex.api.service.JwtService;
import com.dorvenex.api.service.ProductPromotionService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/promotions")
public class ProductPromotionController {

    private final JwtService jwtService;
    private final ProductPromotionService productPromotionService;

    public ProductPromotionController(JwtService jwtService, ProductPromotionService productPromotionService) {
        this.jwtService = jwtService;
        this.productPromotionService = productPromotionService;
    }

    /**
     * Expects the Authorization value to start with a 7-character prefix such as "Bearer " and
     * parses the rest as a token; a shorter header throws StringIndexOutOfBoundsException. The
     * organizationKeyId claim is widened to long from any Number, so an Integer claim of 42
     * becomes 42L. A missing or non-numeric claim yields null.
     */
    private Long orgId(String authorizationHeader) {
        Object orgKeyId = jwtService.extractClaims(authorizationHeader.substring(7)).get("organizationKeyId");
        return orgKeyId instanceof Number number ? number.longValue() : null;
    }

    @PostMapping
    public ResponseEntity<ProductPromotion> createProductPromotion(@ModelAttribute ProductPromotionDTO productPromotionDTO,
            @RequestParam(required = false) MultipartFile image) throws IOException {
        // image may be omitted. The DTO is bound from form fields, and the service's entity result
        // is returned as is.
        return ResponseEntity.ok(productPromotionService.createProductPromotion(productPromotionDTO, image));
    }

    @GetMapping("/{id}")
    public ResponseEntity<ProductPromotion> getProductPromotionById(@PathVariable Integer id) {
        return ResponseEntity.ok(productPromotionService.getProductPromotionById(id));
    }

    @PutMapping("/{id}")
    public ResponseEntity<ProductPromotion> updateProductPromotion(@PathVariable Integer id,
            @ModelAttribute ProductPromotionDTO productPromotionDTO,
            @RequestParam(required = false) MultipartFile image) throws IOException {
        return ResponseEntity.ok(productPromotionService.updateProductPromotion(id, productPromotionDTO, image));
    }

    @GetMapping("/all")
    public ResponseEntity<List<ProductPromotionDTO>> getAllProductPromotions(
            @RequestParam(required = false) Integer organizationKeyId, @RequestParam(required = false) String search) {
        // Both filters are optional and arrive as null when absent; no paging is applied here,
        // unlike the /organization listing.
        return ResponseEntity.ok(productPromotionService.getAllProductPromotions(organizationKeyId, search));
    }

    @DeleteMapping("/soft-delete/{id}")
    public ResponseEntity<String> softDeleteProductPromotion(@PathVariable Long id) {
        // Soft delete and restore take a Long id, while get, update and hard delete take an
        // Integer, so ids beyond the Integer range only bind on these two paths.
        productPromotionService.softDeleteProductPromotion(id);
        return ResponseEntity.ok("Deleted Successfully");
    }

    @PutMapping("/restore/{id}")
    public ResponseEntity<String> restoreSoftDeletedProductPromotion(@PathVariable Long id) {
        productPromotionService.restoreSoftDeletedProductPromotion(id);
        return ResponseEntity.ok("Restored Successfully");
    }

    @GetMapping("/soft-deleted")
    public ResponseEntity<List<ProductPromotionDTO>> getSoftDeletedProductPromotions() {
        return ResponseEntity.ok(productPromotionService.getSoftDeletedProductPromotions());
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<String> deleteProductPromotion(@PathVariable Integer id) {
        // Removes through deleteProductPromotion, which is separate from the soft-delete path
        // above, though both send the same reply text.
        productPromotionService.deleteProductPromotion(id);
        return ResponseEntity.ok("Deleted Successfully");
    }

    @GetMapping("/store/{storeKeyId}/products")
    public ResponseEntity<List<String>> getProductsByStoreId(@PathVariable Integer storeKeyId) {
        return ResponseEntity.ok(productPromotionService.getProductsByStoreId(storeKeyId));
    }

    @GetMapping("/common-products")
    public ResponseEntity<Set<Map<String, Object>>> getCommonProductsByStores(@RequestParam List<Integer> storeIds) {
        // storeIds is required and binds from ?storeIds=1,2 or repeated parameters; the result is
        // a set of maps.
        return ResponseEntity.ok(productPromotionService.getCommonProductsByStores(storeIds));
    }

    @GetMapping("/common-categories")
    public ResponseEntity<Set<String>> getCommonCategoryByStores(@RequestParam List<Integer> storeIds) {
        return ResponseEntity.ok(productPromotionService.getCommonCategoryByStores(storeIds));
    }

    @GetMapping("/organization")
    public ResponseEntity<ApiResponsePage<List<ProductPromotionDTO>>> getProductPromationBaseOrganisation(
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(defaultValue = "promotionId") String sortField,
            @RequestParam(defaultValue = "desc") String sortOrder,
            @RequestParam(required = false) Integer organizationKeyId,
            @RequestParam(required = false) String search,
            @RequestParam(defaultValue = "all") String scope) {
        // scope defaults to the literal all. With the other defaults this gives page 1 of 10,
        // sorted by promotionId descending. What other scope values mean is up to the service.
        return ResponseEntity.ok(productPromotionService.getProductPromationBaseOrganisation(page, size, sortField,
                sortOrder, organizationKeyId, search, scope));
    }

    @GetMapping("/exportExcel")
    public ResponseEntity<byte[]> exportToExcel(@RequestHeader("Authorization") String authorizationHeader) {
        // Sends the workbook bytes as an octet-stream attachment named Promotions.xlsx. The
        // organization comes from the token rather than a request parameter, and a null from the
        // helper is passed through to the service.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=Promotions.xlsx")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(productPromotionService.exportToExcel(orgId(authorizationHeader)));
    }

    @PostMapping("/import")
    public ResponseEntity<List<ProductPromotionDTO>> importPromotionFromExcel(
            @RequestHeader("Authorization") String authorizationHeader, @RequestParam("file") MultipartFile file) {
        // The file part must be named file. The import is tied to the token's organization id,
        // which is null when the claim is absent, and the service's list of ProductPromotionDTO is
        // returned.
        return ResponseEntity.ok(productPromotionService.importPromotionFromExcel(orgId(authorizationHeader), file));
    }
}
