/*
 * Serves read-only dashboard data for one organization over HTTP GET, handing each request
 * straight to OrganizationDashboardService and wrapping its result in a ResponseEntity. The
 * controller keeps no state of its own beyond the injected service, so requests do not affect each
 * other.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.OrganizationDashboardResponseDto;
import com.dorvenex.api.dto.OrganizationSalesSummaryDto;
import com.dorvenex.api.service.impl.OrganizationDashboardService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/organizations")
public class OrganizationDashboardController {

    private final OrganizationDashboardService organizationDashboardService;

    @Autowired
    public OrganizationDashboardController(OrganizationDashboardService organizationDashboardService){
        this.organizationDashboardService = organizationDashboardService;
    }




    /**
     * Endpoint to get dashboard data for an organization
     * 
     * @param filter the time filter to apply
     * @param states the states to restrict the data to, empty for all
     * @param organizationId the organization ID
     * @return the organization dashboard response data
     */
    @GetMapping("/{organizationId}/dashboard")
    public ResponseEntity<OrganizationDashboardResponseDto> getOrganizationDashboard(
            @RequestParam(required = false, defaultValue = "12 months") String filter,
            @RequestParam(required = false)  List<String> states,
            @PathVariable Long organizationId) {
        
        // Both a missing and an empty states parameter become a fresh empty list, so the service
        // never receives null from this endpoint; per the Javadoc, empty means no state
        // restriction.
        if (states == null || states.isEmpty()) {
            states = new ArrayList<>();
        }

        OrganizationDashboardResponseDto dashboardData = 
            organizationDashboardService.getOrganizationDashboardData(organizationId, filter, states);
            
        // A null from the service is the only case that yields 404; any non-null DTO, even one
        // with no data in it, is returned with 200.
        if (dashboardData == null) {
            return ResponseEntity.notFound().build();
        }
        
        return ResponseEntity.ok(dashboardData);
    }


    /**
     * Unlike the dashboard endpoint, states is forwarded exactly as bound, so it can reach the
     * service as null, and the summary is returned with 200 whatever the service gives back,
     * including null.
     */
    @GetMapping("/{organizationId}/sales-summary")
    public ResponseEntity<OrganizationSalesSummaryDto> getOrganizationSalesSummary(@PathVariable Integer organizationId,@RequestParam(required = false) List<String> states) {
        OrganizationSalesSummaryDto salesSummary = organizationDashboardService.getOrganizationSalesSummary(organizationId,states);
        return ResponseEntity.ok(salesSummary);
    }

}
