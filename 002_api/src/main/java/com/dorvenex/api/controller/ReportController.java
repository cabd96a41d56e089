/*
 * Exposes read-only GET endpoints under /api/reports that turn query and path parameters into
 * ReportService calls and return the results with HTTP 200. The store listing builds its own
 * Pageable from page, size and sort parameters and returns only that page's rows. The graph
 * endpoint instead lets Spring Data bind a Pageable from the request. The export endpoint returns
 * the service's in-memory spreadsheet bytes as a file download.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.OrderDetailsDto;
import com.dorvenex.api.dto.TransactionStatusDto;
import com.dorvenex.api.service.impl.ReportService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor
@RequestMapping(value="/api/reports")
public class ReportController {

    /**
     * Set through the Lombok all-args constructor and shared by every handler; the controller
     * keeps no other state.
     */
    private final ReportService reportService;

    @GetMapping("/store-reports")
    public ResponseEntity<List<?>> getReports(
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(defaultValue = "storeDisplayName") String sortBy,
            @RequestParam(defaultValue = "asc") String sortDir) {

        // Set up pagination and sorting
        Sort sort = sortDir.equalsIgnoreCase("desc") ? Sort.by(sortBy).descending() : Sort.by(sortBy).ascending();
        // PageRequest.of counts pages from zero, so the default page 0 is the first page, and it
        // throws IllegalArgumentException for a negative page or a size below 1. Only "desc" in
        // any letter case sorts descending, so "DESC" descends while "down" ascends. sortBy is
        // passed on unchecked as a property name.
        Pageable pageable = PageRequest.of(page, size, sort);
        // Fetch the report data with pagination
        Page<?> reportPage = reportService.generateReport(status, pageable);

        // Only getContent is sent, so callers get a bare list with no total count or page count.
        return ResponseEntity.ok(reportPage.getContent()); // Return paginated data
    }

    @GetMapping("/store/{storeId}/orders")
    public ResponseEntity<List<OrderDetailsDto>> getStoreOrders(@PathVariable Long storeId) {
        // storeId must parse as a Long, otherwise Spring rejects the request before this call.
        List<OrderDetailsDto> orders = reportService.getStoreOrders(storeId);
        return ResponseEntity.ok(orders);
    }


    @GetMapping("/status-dropdown")
    public ResponseEntity<List<TransactionStatusDto>> getTransactionStatuses() {

        // Takes no input and returns the service's status list unchanged.
        List<TransactionStatusDto> statuses = reportService.getAllStatuses();
        return ResponseEntity.ok(statuses);
    }


    @GetMapping("/export-store-reports")
    public ResponseEntity<byte[]> exportStoreReportsToExcel(@RequestParam(required = false) String status) throws IOException {

        // A missing status arrives as null, and any IOException from building the workbook
        // propagates out of the handler.
        ByteArrayOutputStream byteArrayOutputStream = reportService.exportStoreReportToExcel(status);

        HttpHeaders headers = new HttpHeaders();
        // The attachment disposition makes a browser save the body as store_reports.xlsx rather
        // than render it.
        headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=store_reports.xlsx");

        // toByteArray copies the whole buffered workbook into the response body at once.
        return new ResponseEntity<>(byteArrayOutputStream.toByteArray(), headers, HttpStatus.OK);
    }


    @GetMapping("/sales-or-orders-graph")
    public ResponseEntity<Map<String, Object>> getSalesOrOrdersGraph(
            @RequestParam("type") String type,
            @RequestParam("filter") String filter,
            @RequestParam(value = "states", required = false) List<String> states,
            Pageable pageable) {

        // Call service method with the Pageable object
        Map<String, Object> graphResponse = reportService.generateSalesOrOrderGraph(type, filter, pageable, states);
        // type and filter are required, so a request without them is rejected before this point,
        // while a missing states list arrives as null.
        return ResponseEntity.ok(graphResponse);
    }

    @GetMapping("/top-stores")
    public ResponseEntity<List<?>> getTopStores() {
        // Takes no request input at all, and the element type of the returned list is left open.
        List<?> topStoresOrOrganizations = reportService.getTopStoresForLoggedInUser();
        return ResponseEntity.ok(topStoresOrOrganizations);
    }
}
