/*
 * Pairs a period label with the total sales for it as a BigDecimal.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SalesReportDto {
    private String period;
    private BigDecimal totalSales;
}
