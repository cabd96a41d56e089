/*
 * Contract for admin dashboard figures: overall data, top organizations by revenue over a time
 * frame, payment method statistics and organization statuses. Three of these are narrowed by a
 * list of states.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.AdminDashboardDTO;
import com.dorvenex.api.dto.AdminDashboardOrganizationDetailsDto;
import com.dorvenex.api.dto.OrganizationStatusDTO;
import com.dorvenex.api.dto.PaymentMethodDTO;

import java.util.List;

public interface AdminDashboardService {

    AdminDashboardDTO getAdminDashboardData(List<String> states);

    List<AdminDashboardOrganizationDetailsDto> getTopOrganizationsByRevenue(String timeFrame, List<String> states);

    List<PaymentMethodDTO> getPaymentMethodStatsByTimeFilter(String timeFilter, List<String> states);

    List<OrganizationStatusDTO> getOrganizationsWithStatus24();
}
