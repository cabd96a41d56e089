/*
 * Declares payment transaction queries: two paged listings filtered by a LocalDate range and text
 * filters, two byte-array exports over the same range, and a graph summary that takes no input.
 */
package com.dorvenex.api.service;

import java.time.LocalDate;
import java.util.List;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.PaymentTransactionDTO;
import com.dorvenex.api.dto.TransactionGraphResponseDTO;

public interface PaymentTransactionService {

	ApiResponsePage<List<PaymentTransactionDTO>> getPaymentTransaction(LocalDate fromDate, LocalDate toDate, int page,
			int size, Integer storeId, String filter, String search, String sortField, String sortOrder,
			String statusFilter);

	/**
	 * Takes the same parameters as getPaymentTransaction, except that an organization id replaces
	 * the store id.
	 */
	ApiResponsePage<List<PaymentTransactionDTO>> getPaymentTransactionForAdmin(LocalDate fromDate, LocalDate toDate,
			int page, int size, Integer orgId, String filter, String search, String sortField, String sortOrder,
			String statusFilter);

	byte[] getExcalPaymentTransaction(LocalDate fromDate, LocalDate toDate, Integer storeId, String filter);

	byte[] getExcalPaymentTransactionByAdmin(LocalDate fromDate, LocalDate toDate, Integer orgId, String filter);

	TransactionGraphResponseDTO getTransactionGraphData();
}
