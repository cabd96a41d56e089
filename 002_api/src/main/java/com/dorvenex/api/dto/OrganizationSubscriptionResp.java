/*
 * Reports an organization subscription's name, dates, time period and status, plus an eligible and
 * an added count for each of staff, products, stores, orders, customers and marketing.
 */
package com.dorvenex.api.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationSubscriptionResp {

    private Long organizationSubscriptionId;

    private String subscriptionName;

    private Date startDate;

    private Date endDate;

    /**
     * Time period and status are free strings, so this class imposes no fixed set of values on
     * them.
     */
    private String timePeriod;

    private String status;

    /**
     * Each eligible field pairs with the added field of the same suffix below; both are boxed
     * Longs, so either may be null.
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

}
