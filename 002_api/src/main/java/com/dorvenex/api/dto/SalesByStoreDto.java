/*
 * Aggregates one store's identity, revenue, transaction count and promotions; Lombok supplies
 * accessors, equality and constructors taking fields in declaration order.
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
public class SalesByStoreDto {
    private Long storeId;
    private String storeName;
    private BigDecimal totalRevenue;
    private int totalTransactions;
    private List<PromotionDto> promotions;
}
