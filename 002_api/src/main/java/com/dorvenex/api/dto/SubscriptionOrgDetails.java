/*
 * Holds a subscription plan's name, prices, usage limits and date range; Lombok lets callers build
 * it fluently or create it empty and fill it through setters.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SubscriptionOrgDetails {
    private int subscriptionKeyId;
    private String name;
    private BigDecimal price;
    private BigDecimal sellingPrice;
    /**
     * The limit fields are boxed Long, so each may be null, unlike subscriptionKeyId, which
     * defaults to 0.
     */
    private Long maxStaff;
    private Long maxProducts;
    private Long maxStores;
    private Long maxOrder;
    private Long maxCustomer;
    private Long maxMarketing;
    private Date startDate;
    private Date endDate;

}
