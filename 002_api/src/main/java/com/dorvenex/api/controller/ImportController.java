/*
 * Drives spreadsheet imports under /api/imports through ImportService. One call uploads a file
 * with import settings and returns an ImportHeaderDTO. The validate call takes a file together
 * with an ImportHeaderDTO, sent as two multipart parts. Other handlers list imports with filters,
 * read one by id, update a store row or a store type, approve an ImportList, change status or
 * delete. The remaining endpoints serve a sample workbook by type and country, state and city name
 * sets.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.ImportDto;
import com.dorvenex.api.dto.ImportHeaderDTO;
import com.dorvenex.api.dto.ImportList;
import com.dorvenex.api.dto.StoreImport;
import com.dorvenex.api.dto.StoreTypeTempDTO;
import com.dorvenex.api.service.ImportService;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Set;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/imports")
public class ImportController {

    private final ImportService importService;

    public ImportController(ImportService importService) {
        this.importService = importService;
    }

    @PostMapping
    public ResponseEntity<ImportHeaderDTO> createAndGetHeader(@RequestParam MultipartFile file,
            @ModelAttribute ImportDto importDto) throws IOException {
        // file is a required request parameter, so a request without it gets a 400. The ImportDto
        // fields come from the other form fields.
        return ResponseEntity.ok(importService.createAndGetHeader(file, importDto));
    }

    /**
     * Unlike the upload above, importHeaderDTO is read from its own multipart part through a
     * message converter. The client must send that part in a format such as JSON with a matching
     * content type.
     */
    @PostMapping("/validate")
    public ResponseEntity<String> validate(@RequestPart MultipartFile file,
            @RequestPart ImportHeaderDTO importHeaderDTO) throws IOException, ParseException {
        return ResponseEntity.ok(importService.importOrganizationStoresValidate(file, importHeaderDTO));
    }

    @GetMapping
    public ResponseEntity<ApiResponsePage<List<ImportDto>>> getImportByOrg(
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(defaultValue = "importId") String sortField,
            @RequestParam(defaultValue = "desc") String sortOrder,
            @RequestParam(required = false) String search,
            @RequestParam(required = false) String type,
            @RequestParam(required = false) Boolean isApproved,
            @RequestParam(required = false) Boolean isProcessed,
            @RequestParam(required = false) Boolean isActive) {
        // The three Boolean filters are nullable wrappers, so an omitted filter reaches the
        // service as null and can be told apart from false.
        return ResponseEntity.ok(importService.getImportByOrg(page, size, sortField, sortOrder, search, type,
                isApproved, isProcessed, isActive));
    }

    @GetMapping("/{id}")
    public ResponseEntity<ImportList> getImportData(@PathVariable int id) {
        return ResponseEntity.ok(importService.getImportData(id));
    }

    @PutMapping("/store/{id}")
    public ResponseEntity<StoreImport> updateStoreImport(@PathVariable int id, @RequestBody StoreImport storeImport)
            throws IOException, ParseException {
        // Takes a JSON body rather than form fields; the path id and the body go to the service
        // together, and parse or IO failures propagate.
        return ResponseEntity.ok(importService.updateStoreImport(id, storeImport));
    }

    @PutMapping("/store-type/{id}")
    public ResponseEntity<StoreTypeTempDTO> updateStoreType(@PathVariable int id,
            @RequestBody StoreTypeTempDTO storeTypeTempDTO) {
        // Same pattern as the store update, with a StoreTypeTempDTO body and no checked
        // exceptions.
        return ResponseEntity.ok(importService.updateStoreType(id, storeTypeTempDTO));
    }

    @PostMapping("/approve")
    public ResponseEntity<String> approve(@RequestBody ImportList importList) throws IOException, ParseException {
        // Approval carries a whole ImportList as JSON rather than an id.
        return ResponseEntity.ok(importService.setApprovedImport(importList));
    }

    @PatchMapping("/{id}/status")
    public ResponseEntity<String> changeStatus(@PathVariable int id, @RequestParam String status) {
        return ResponseEntity.ok(importService.changeStatus(id, status));
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<String> delete(@PathVariable int id) {
        return ResponseEntity.ok(importService.delete(id));
    }

    @GetMapping("/sample")
    public ResponseEntity<byte[]> downloadSampleExcel(@RequestParam String type) throws IOException {
        // Returns the raw bytes with a 200. No Content-Disposition header is set here, so the
        // download carries no file name.
        return ResponseEntity.ok(importService.downloadSampleExcel(type));
    }

    @GetMapping("/countries")
    public ResponseEntity<Set<String>> countries() throws IOException, ParseException {
        return ResponseEntity.ok(importService.getLocationCountry());
    }

    @GetMapping("/states")
    public ResponseEntity<Set<String>> states(@RequestParam String country) throws IOException, ParseException {
        // country and state are each required; the results come back as sets, so the type
        // guarantees no order.
        return ResponseEntity.ok(importService.getLocationStates(country));
    }

    @GetMapping("/cities")
    public ResponseEntity<Set<String>> cities(@RequestParam String state) throws IOException, ParseException {
        return ResponseEntity.ok(importService.getLocationCities(state));
    }
}
