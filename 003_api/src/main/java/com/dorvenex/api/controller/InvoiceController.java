/*
 * Exposes invoice endpoints under /api/invoices. One asks InvoiceService to build a PDF for an
 * order and returns its location. The other looks up an existing invoice location by invoice id or
 * order id. Both return JSON objects with status 200, and checked exceptions from generation
 * propagate out of the handler.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.service.InvoiceService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

////// handle the invoice of the user
@RestController
@RequestMapping("/api/invoices")
public class InvoiceController {
	@Autowired
	private InvoiceService invoiceServiceImpl;
	
	@PostMapping("/{orderKeyId}/generate")
    public ResponseEntity<Map<String, String>> generateInvoice(@PathVariable Integer orderKeyId) throws Exception {
        // The returned string is placed under the single key "url", so a value u comes back as
        // {"url": u}.
        String invoiceUrl = invoiceServiceImpl.generateInvoicePDF(orderKeyId);
        Map<String, String> response = new HashMap<>();
		response.put("url", invoiceUrl);
		 return ResponseEntity.ok(response);
    }
	
	 @GetMapping("/retrieve")
	    public ResponseEntity<Map<String, String>> getInvoiceUrl(@RequestParam(required = false) Long invoiceId,
	                                                             @RequestParam(required = false) Integer orderKeyId) {
	        // Both parameters are optional and either or both may arrive as null; the service
	        // alone decides which one to use and what map to return.
	        Map<String, String> invoiceUrlResponse = invoiceServiceImpl.getInvoiceUrl(invoiceId, orderKeyId);
	        return ResponseEntity.ok(invoiceUrlResponse);
	    }

}
