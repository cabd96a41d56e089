/*
 * Serves payment transaction listings, spreadsheet exports and graph data under
 * /api/payment-transactions through PaymentTransactionService. The listing and the export each
 * come in two forms: the base path filters by an optional storeId, while the /admin path filters
 * by an optional orgId in its place. Dates arrive as yyyy-MM-dd strings parsed into LocalDate.
 * Every filter is optional, so the service receives null for anything not sent.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.PaymentTransactionDTO;
import com.dorvenex.api.dto.TransactionGraphResponseDTO;
import com.dorvenex.api.service.PaymentTransactionService;

import java.time.LocalDate;
import java.util.List;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/payment-transactions")
public class PaymentTransactionController {

    private final PaymentTransactionService paymentTransactionService;

    public PaymentTransactionController(PaymentTransactionService paymentTransactionService) {
        this.paymentTransactionService = paymentTransactionService;
    }

    /**
     * A date that does not match yyyy-MM-dd fails to bind and is rejected with a 400. An omitted
     * date is simply null, and how a null bound is handled is up to the service.
     */
    @GetMapping
    public ResponseEntity<ApiResponsePage<List<PaymentTransactionDTO>>> getPaymentTransaction(
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") LocalDate fromDate,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") LocalDate toDate,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(required = false) Integer storeId,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String search,
            @RequestParam(defaultValue = "transactionDate") String sortField,
            @RequestParam(defaultValue = "desc") String sortOrder,
            @RequestParam(required = false) String statusFilter) {
        // fromDate/toDate and page/size are same-typed pairs, so swapping either pair in this call
        // would still compile but silently change the query.
        return ResponseEntity.ok(paymentTransactionService.getPaymentTransaction(fromDate, toDate, page, size, storeId,
                filter, search, sortField, sortOrder, statusFilter));
    }

    @GetMapping("/admin")
    public ResponseEntity<ApiResponsePage<List<PaymentTransactionDTO>>> getPaymentTransactionForAdmin(
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") LocalDate fromDate,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") LocalDate toDate,
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(required = false) Integer orgId,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String search,
            @RequestParam(defaultValue = "transactionDate") String sortField,
            @RequestParam(defaultValue = "desc") String sortOrder,
            @RequestParam(required = false) String statusFilter) {
        // Same argument layout as the store listing, with orgId taking the place of storeId.
        return ResponseEntity.ok(paymentTransactionService.getPaymentTransactionForAdmin(fromDate, toDate, page, size,
                orgId, filter, search, sortField, sortOrder, statusFilter));
    }

    @GetMapping("/excel")
    public ResponseEntity<byte[]> getExcalPaymentTransaction(
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") LocalDate fromDate,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") LocalDate toDate,
            @RequestParam(required = false) Integer storeId,
            @RequestParam(required = false) String filter) {
        // Exports take no paging, sorting, search or status parameters, so the spreadsheet depends
        // only on the date range, store and filter. The bytes are returned without a
        // Content-Disposition header.
        return ResponseEntity.ok(paymentTransactionService.getExcalPaymentTransaction(fromDate, toDate, storeId, filter));
    }

    @GetMapping("/admin/excel")
    public ResponseEntity<byte[]> getExcalPaymentTransactionByAdmin(
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") LocalDate fromDate,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") LocalDate toDate,
            @RequestParam(required = false) Integer orgId,
            @RequestParam(required = false) String filter) {
        // Admin counterpart of the export above, scoped by orgId instead of storeId.
        return ResponseEntity.ok(paymentTransactionService.getExcalPaymentTransactionByAdmin(fromDate, toDate, orgId, filter));
    }

    @GetMapping("/graph")
    public ResponseEntity<TransactionGraphResponseDTO> getTransactionGraphData() {
        // Takes no parameters; any scoping of the graph happens inside the service.
        return ResponseEntity.ok(paymentTransactionService.getTransactionGraphData());
    }
}
