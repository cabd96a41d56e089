/*
 * Exposes tax classes over REST. Create, update, delete and fetch-by-id hand the request body or
 * path id straight to TaxClassService and wrap its result in a status. Create answers 201, update
 * and fetch answer 200, and delete answers 204 with no body. A dropdown endpoint returns the
 * service's list of maps, optionally narrowed by product name or HSN code.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.TaxClassDTO;
import com.dorvenex.api.service.TaxClassService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/tax-classes")
public class TaxClassController {

    @Autowired
    private TaxClassService taxClassService;

    @PostMapping
    public ResponseEntity<TaxClassDTO> createTaxClass(@RequestBody TaxClassDTO taxClassDTO) {
        TaxClassDTO createdTaxClass = taxClassService.createTaxClass(taxClassDTO);
        // The DTO returned by the service, not the request body, is sent back, so it carries
        // whatever the service set during creation.
        return new ResponseEntity<>(createdTaxClass, HttpStatus.CREATED);
    }

    @PutMapping("/{id}")
    public ResponseEntity<TaxClassDTO> updateTaxClass(@PathVariable("id") Integer id, @RequestBody TaxClassDTO taxClassDTO) {
        TaxClassDTO updatedTaxClass = taxClassService.updateTaxClass(id, taxClassDTO);
        return ResponseEntity.ok(updatedTaxClass);
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> deleteTaxClass(@PathVariable("id") Integer id) {
        taxClassService.deleteTaxClass(id);
        // The 204 response carries no body, so callers get no copy of the removed record.
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/{id}")
    public ResponseEntity<TaxClassDTO> getTaxClassById(@PathVariable("id") Integer id) {
        TaxClassDTO taxClass = taxClassService.getTaxClassById(id);
        return ResponseEntity.ok(taxClass);
    }

    /**
     * The path has no leading slash but still resolves under /api/tax-classes. Being a literal
     * segment, it is matched ahead of the /{id} pattern. Either filter may be absent and is then
     * passed to the service as null.
     */
    @GetMapping("tax-dropdown")
	public ResponseEntity<List<Map<String,Object>>> getFilteredTaxClasses(@RequestParam (required = false) String productName, 
			@RequestParam (required = false) String hsnCode) {
	    return ResponseEntity.ok(taxClassService.getTaxClasses(productName, hsnCode));
	}
}
