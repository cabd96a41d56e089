/*
 * Carries one organization's order, customer and revenue figures for the dashboard, with
 * Lombok-generated accessors and constructors.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AdminDashboardOrganizationDetailsDto {
	
private long organizationId;
private String organizationName;
private long orderCount;
private long customerCount;
private String revenueAmount;
}
