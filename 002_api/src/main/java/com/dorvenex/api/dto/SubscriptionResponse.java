/*
 * Describes an organization's subscription: organization identity and type, the subscription id
 * and name, start and end dates, infinite-plan flag, status, time period and selling price.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SubscriptionResponse {
    private Integer organizationKeyId;
    private String orgUniqueId;
    private String organizationName;
    private String primaryEmailId;
    private String organizationType;
    private Long organizationSubscriptionKeyId;
    private String subscriptionName;
    private Date startDate;
    private Date endDate;
    private Boolean infinitePlan;
    private String status;
    private String timePeriod;
    /**
     * Each eligible count pairs with the added count of the same kind below, for staff, products,
     * stores, orders, customers and marketing.
     */
    private Long eligibleStaff;
    private Long eligibleProducts;
    private Long eligibleStores;
    private Long eligibleOrder;
    private Long eligibleCustomer;
    private Long eligibleMarketing;
    private Long addedStaff;
    private Long addedProducts;
    private Long addedStores;
    private Long addedOrder;
    private Long addedCustomer;
    private Long addedMarketing;
    private BigDecimal sellingPrice;
}
