/*
 * Handles brand create, read, update, delete, status and dropdown endpoints under /api/brands.
 * Every operation is delegated to BrandService, and its result is returned in a 200 response.
 * Create and update bind form fields into a BrandDTO plus an optional image file, so they expect
 * multipart or form-encoded requests rather than JSON. Paging, sorting, search and status
 * filtering happen in the service; the controller only supplies defaults.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.BrandDTO;
import com.dorvenex.api.dto.BrandDropdownDTO;
import com.dorvenex.api.dto.BrandListDTO;
import com.dorvenex.api.service.BrandService;

import java.io.IOException;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/brands")
public class BrandController {

    private final BrandService brandService;

    public BrandController(BrandService brandService) {
        this.brandService = brandService;
    }

    @PostMapping
    public ResponseEntity<BrandListDTO> createBrand(@ModelAttribute BrandDTO brandDTO,
            @RequestParam(required = false) MultipartFile image) throws IOException {
        // @ModelAttribute fills BrandDTO from request parameters by property name. image may be
        // omitted, and an IOException from reading it propagates out of the handler.
        return ResponseEntity.ok(brandService.createBrand(brandDTO, image));
    }

    @GetMapping
    public ResponseEntity<ApiResponsePage<List<BrandListDTO>>> getBrandsByOrganization(
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(defaultValue = "brandId") String sortField,
            @RequestParam(defaultValue = "desc") String sortOrder,
            @RequestParam(required = false) String search,
            @RequestParam(required = false) String status) {
        // With no parameters this asks for page 1, size 10, sorted by brandId descending, with
        // search and status left null.
        return ResponseEntity.ok(brandService.getBrandsByOrganization(page, size, sortField, sortOrder, search, status));
    }

    @GetMapping("/{id}")
    public ResponseEntity<BrandListDTO> getBrandById(@PathVariable Integer id) {
        return ResponseEntity.ok(brandService.getBrandById(id));
    }

    @PutMapping("/{id}")
    public ResponseEntity<BrandListDTO> updateBrand(@PathVariable Integer id, @ModelAttribute BrandDTO brandDTO,
            @RequestParam(required = false) MultipartFile image) throws IOException {
        return ResponseEntity.ok(brandService.updateBrand(id, brandDTO, image));
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<String> deleteBrand(@PathVariable Integer id) {
        // The fixed success text is only sent once deleteBrand returns. Any exception it throws
        // skips the message and is left to Spring's error handling.
        brandService.deleteBrand(id);
        return ResponseEntity.ok("Deleted Successfully");
    }

    @GetMapping("/dropdown")
    public ResponseEntity<List<BrandDropdownDTO>> dropdown() {
        return ResponseEntity.ok(brandService.dropdown());
    }

    @PatchMapping("/{id}/status")
    public ResponseEntity<String> updateStatus(@PathVariable Integer id, @RequestParam String status) {
        // Unlike delete, the reply text here comes from the service rather than being fixed.
        return ResponseEntity.ok(brandService.updateStatus(id, status));
    }
}
