/*
 * Offers a single paged, sorted and searchable listing of master brands under /api/master-brands,
 * backed by MasterBrandService.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.MasterBrandDTO;
import com.dorvenex.api.service.MasterBrandService;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/master-brands")
public class MasterBrandController {

    private final MasterBrandService masterBrandService;

    public MasterBrandController(MasterBrandService masterBrandService) {
        this.masterBrandService = masterBrandService;
    }

    @GetMapping
    public ResponseEntity<ApiResponsePage<List<MasterBrandDTO>>> getMasterBrand(
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(defaultValue = "masterBrandId") String sortField,
            @RequestParam(defaultValue = "desc") String sortOrder,
            @RequestParam(required = false) String search) {
        // With no parameters the service gets page 1, size 10, a sort by masterBrandId descending
        // and a null search. Unlike the brand listing, there is no status filter.
        return ResponseEntity.ok(masterBrandService.getMasterBrand(page, size, sortField, sortOrder, search));
    }
}
