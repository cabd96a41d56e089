/*
 * Groups store, sales, sales report, top product and transaction data into one response object
 * with Lombok-generated accessors.
 */
package com.dorvenex.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationDashboardResponseDto {
    private List<StoreDto> stores;
    private SalesDto sales;
    private List<SalesReportDto> salesReport;
    private List<ProductNewDto> topProducts;
    private List<TransactionDto> last10Transactions;
}
