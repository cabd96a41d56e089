/*
 * Reports a subscription upgrade's plans, amount paid, daily cost, remaining days, refund and new
 * plan cost.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class UpgradeSubscriptionResponseDTO {

	private String currentSubscription;
	private String newSubscription;
	private BigDecimal totalPaidAmount;
	private BigDecimal dailyCost;
	/**
	 * This is a primitive, so it reads 0 when unset.
	 */
	private int remainingDays;
	private BigDecimal refundableAmount;
	private BigDecimal newPlanTotalCost;

}
