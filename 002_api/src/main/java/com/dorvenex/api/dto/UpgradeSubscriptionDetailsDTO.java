/*
 * Carries the terms of a subscription change for an organization: price, maximum staff, products
 * and stores, exp counts for staff, products, stores, customers, marketing and orders, start and
 * end dates, and immediate and afterExpiry flags.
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
public class UpgradeSubscriptionDetailsDTO {
	private Integer organizationId;
	private String organizationName;
	private Integer subscriptionId;
	private BigDecimal price;
	private Long maxStaff;
	private Long maxProducts;
	private Long maxStores;
	private Long expStaff;
	private Long expProducts;
	private Long expStores;
	private Long expCustomer;
	private Long expMarketing;
	private Long expOrder;
	private Date startDate;
	private Date endDate;
	private Boolean immediate;
	private Boolean afterExpiry;
}
