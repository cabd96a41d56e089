/*
 * Manages product parameters under /api/product-parameters through ProductParametersService.
 * Create and update take JSON bodies bound into the same ProductParameterListDTO that lookups
 * return, rather than form fields, and have no image upload. The listing is paged, with sorting,
 * search and status filtering done in the service. A dropdown returns generic maps for one or more
 * category ids.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.ProductParameterListDTO;
import com.dorvenex.api.service.ProductParametersService;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/product-parameters")
public class ProductParametersController {

    private final ProductParametersService productParametersService;

    public ProductParametersController(ProductParametersService productParametersService) {
        this.productParametersService = productParametersService;
    }

    @PostMapping
    public ResponseEntity<ProductParameterListDTO> createProductParameter(@RequestBody ProductParameterListDTO productParameterDTO) {
        // The request body must be JSON matching ProductParameterListDTO; the service result is
        // returned in the same type.
        return ResponseEntity.ok(productParametersService.createProductParameter(productParameterDTO));
    }

    @GetMapping
    public ResponseEntity<ApiResponsePage<List<ProductParameterListDTO>>> getProductParametersByOrganization(
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(defaultValue = "parameterId") String sortField,
            @RequestParam(defaultValue = "desc") String sortOrder,
            @RequestParam(required = false) String search,
            @RequestParam(required = false) String status) {
        // Defaults give page 1, size 10, sorted by parameterId descending, with search and status
        // null.
        return ResponseEntity.ok(productParametersService.getProductParametersByOrganization(page, size, sortField, sortOrder, search, status));
    }

    @GetMapping("/{id}")
    public ResponseEntity<ProductParameterListDTO> getProductParameterById(@PathVariable Long id) {
        return ResponseEntity.ok(productParametersService.getProductParameterById(id));
    }

    @PutMapping("/{id}")
    public ResponseEntity<ProductParameterListDTO> updateProductParameter(@PathVariable Long id,
            @RequestBody ProductParameterListDTO productParameterDTO) {
        // The path id is a Long, and the body is passed with it unchanged.
        return ResponseEntity.ok(productParametersService.updateProductParameter(id, productParameterDTO));
    }

    /**
     * The path id binds to a primitive long here, while the other handlers use Long. Both reject a
     * non-numeric id with a 400. The confirmation text is only sent if the service call returns.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<String> deleteProductParameter(@PathVariable long id) {
        productParametersService.deleteProductParameter(id);
        return ResponseEntity.ok("Deleted Successfully");
    }

    @GetMapping("/dropdown")
    public ResponseEntity<List<Map<String, Object>>> getDropDown(@RequestParam List<Integer> categoryId) {
        // categoryId is required. Spring accepts ?categoryId=1,2 or repeated parameters, and any
        // value that is not an integer fails binding with a 400 before the service runs.
        return ResponseEntity.ok(productParametersService.getDropDown(categoryId));
    }

    @PatchMapping("/{id}/status")
    public ResponseEntity<String> statusUpdateProductParameter(@PathVariable Long id, @RequestParam String action) {
        // The action value is handed to the service as is, and the fixed reply does not reflect
        // what changed.
        productParametersService.statusUpdateProductParameter(id, action);
        return ResponseEntity.ok("Status updated successfully");
    }
}
