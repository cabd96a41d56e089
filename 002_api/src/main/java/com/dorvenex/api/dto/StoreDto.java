/*
 * Summarizes a store by id, names, category, type and address, with total revenue, transaction
 * count and revenue growth percentage as nullable wrapper numbers.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class StoreDto {
    private Integer storeKeyId;
    private String storeDisplayName;
    private String storeUniqueName;
    private String storeCategory;
    private String storeType;
    private String address;
    private String city;
    private String state;
    private String country;
    private Double totalRevenue;
    private Integer totalTransactions;
    private Double revenueGrowthPercentage;
}
