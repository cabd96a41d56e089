/*
 * Serves category endpoints under /api/category-manager: form-bound create and update with an
 * optional image, a paged listing, lookup by id, delete, a status change and two dropdown lists.
 * Every handler hands its inputs to CategoryManagerService unchanged. It wraps either the service
 * result or a fixed confirmation text in a 200 response.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.CategoryManagerDTO;
import com.dorvenex.api.dto.CategoryManagerDropdownDTO;
import com.dorvenex.api.dto.CategoryManagerListDTO;
import com.dorvenex.api.service.CategoryManagerService;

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
@RequestMapping("/api/category-manager")
public class CategoryManagerController {

    private final CategoryManagerService categoryManagerService;

    public CategoryManagerController(CategoryManagerService categoryManagerService) {
        this.categoryManagerService = categoryManagerService;
    }

    @PostMapping
    public ResponseEntity<CategoryManagerListDTO> createCategoryManager(@ModelAttribute CategoryManagerDTO categoryManagerDTO,
            @RequestParam(required = false) MultipartFile image) throws IOException {
        // The image part may be omitted. CategoryManagerDTO is filled from form fields by property
        // name, so a JSON body would not be bound here.
        return ResponseEntity.ok(categoryManagerService.createCategoryManager(categoryManagerDTO, image));
    }

    @GetMapping
    public ResponseEntity<ApiResponsePage<List<CategoryManagerListDTO>>> getCategoryManagersByOrganization(
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(defaultValue = "categoryId") String sortField,
            @RequestParam(defaultValue = "desc") String sortOrder,
            @RequestParam(required = false) String search,
            @RequestParam(required = false) String status) {
        // Defaults give page 1 of 10 rows sorted by categoryId descending, with search and status
        // null when not sent.
        return ResponseEntity.ok(categoryManagerService.getCategoryManagersByOrganization(page, size, sortField, sortOrder, search, status));
    }

    @GetMapping("/{id}")
    public ResponseEntity<CategoryManagerListDTO> getCategoryManagerById(@PathVariable Integer id) {
        return ResponseEntity.ok(categoryManagerService.getCategoryManagerById(id));
    }

    @PutMapping("/{id}")
    public ResponseEntity<CategoryManagerListDTO> updateCategoryManager(@PathVariable Integer id,
            @ModelAttribute CategoryManagerDTO categoryManagerDTO,
            @RequestParam(required = false) MultipartFile image) throws IOException {
        // Same binding as create; the path id is passed alongside the DTO, and an IOException from
        // the image propagates.
        return ResponseEntity.ok(categoryManagerService.updateCategoryManager(id, categoryManagerDTO, image));
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<String> deleteCategoryManager(@PathVariable Integer id) {
        // The confirmation text is only reached after deleteCategoryManager returns normally.
        categoryManagerService.deleteCategoryManager(id);
        return ResponseEntity.ok("Deleted Successfully");
    }

    @PatchMapping("/{id}/status")
    public ResponseEntity<String> statusUpdateCategoryManager(@PathVariable Integer id, @RequestParam String action) {
        // The change is driven by the required action parameter rather than a status value. Its
        // outcome is not echoed: the fixed confirmation is returned whenever the service call
        // completes without throwing.
        categoryManagerService.statusUpdateCategoryManager(id, action);
        return ResponseEntity.ok("Status updated successfully");
    }

    @GetMapping("/dropdown")
    public ResponseEntity<List<CategoryManagerDropdownDTO>> dropdown() {
        // Takes no filter, unlike the product dropdown below.
        return ResponseEntity.ok(categoryManagerService.dropdown());
    }

    @GetMapping("/product/dropdown")
    public ResponseEntity<List<CategoryManagerDropdownDTO>> dropdownCategoryProduct(@RequestParam(required = false) String name) {
        // name is optional, so the service receives null when it is absent and decides how that
        // affects the list.
        return ResponseEntity.ok(categoryManagerService.dropdownCategoryProduct(name));
    }
}
