/*
 * Bundles a store list, the latest transactions and an average growth percentage into one Lombok
 * response object.
 */
package com.dorvenex.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ResponseDto {
    private List<StoreDto> stores;
    private List<TransactionDto> last10Transactions;
    private Double averageRevenueGrowthPercentage;
}
