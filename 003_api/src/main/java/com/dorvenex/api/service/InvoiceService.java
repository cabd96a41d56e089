/*
 * Declares invoice PDF generation for an order and invoice URL lookup.
 */
package com.dorvenex.api.service;

import java.util.Map;

public interface InvoiceService {

	String generateInvoicePDF(Integer orderKeyId) throws Exception;

	Map<String, String> getInvoiceUrl(Long invoiceId, Integer orderKeyId);

}
