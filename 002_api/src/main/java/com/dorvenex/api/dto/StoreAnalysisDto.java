/*
 * Holds one store's sales counts, a store total and a list of recent sales as mutable Lombok data.
 */
package com.dorvenex.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class StoreAnalysisDto {
    /**
     * Primitive counts read 0 after the no-argument constructor.
     */
    private int totalStores;
    private Long storeId;
    private String storeName;
    private int totalSalesForMonth;
    private int totalSales;
    private List<SaleDetailDto> lastFiveSales;

}
