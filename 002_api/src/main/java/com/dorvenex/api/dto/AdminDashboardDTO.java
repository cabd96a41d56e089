/*
 * Holds admin dashboard totals and counts as a Lombok data object with generated accessors,
 * equality and both constructors.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AdminDashboardDTO {
	
    /**
     * Revenue values are strings, each paired with a formatted copy that callers set separately;
     * the all-args constructor takes fields in declared order.
     */
    private String totalRevenue;
    private String totalRevenueFormatted;
    private String todaysTotalRevenue;
    private String todaysTotalRevenueFormatted;
    private long totalActiveOrganization;
    private long totalActiveUsers;
    private long totalOrder;
    private long todayOrder;
    private long interested;
    private long activeTicket;
}
