/*
 * Bundles per-store analysis with overall revenue, transaction count and average transaction
 * value.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TotalBusinessDto {
	private List<StoreAnalysisDto> storeAnalysis;
	private BigDecimal totalRevenue;
	/**
	 * This is a primitive, so it reads 0 rather than null when unset.
	 */
	private int totalTransactions;
	private BigDecimal averageTransactionValue;
}
