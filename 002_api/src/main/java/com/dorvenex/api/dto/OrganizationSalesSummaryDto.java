/*
 * Lombok-built carrier for an organization's sales figures, order and customer counts, and change
 * percentages.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationSalesSummaryDto {

    /**
     * Each Double sales total has a matching formatted String declared right after it.
     */
    private Double todaySales;
    private String todaySalesFormatted;
    private Double totalSales;
    private String totalSalesFormatted;
    private Integer totalOrders;
    private Integer uniqueCustomerCount;
    private Double salesChangePercentage;
    private Double monthlySalesChangePercentage;
    private Double orderChangePercentage;
    private Double userChangePercentage;

}
