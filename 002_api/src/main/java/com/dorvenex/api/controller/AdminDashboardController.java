/*
 * Exposes read-only admin dashboard figures under /api/admin-dashboard. Each endpoint passes its
 * query parameters straight to AdminDashboardService and wraps the result in a 200 response. The
 * optional states list narrows the summary, the top-organization view and the payment-method view;
 * when it is absent, the service receives null.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.AdminDashboardDTO;
import com.dorvenex.api.dto.AdminDashboardOrganizationDetailsDto;
import com.dorvenex.api.dto.OrganizationStatusDTO;
import com.dorvenex.api.dto.PaymentMethodDTO;
import com.dorvenex.api.service.AdminDashboardService;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/admin-dashboard")
public class AdminDashboardController {

    private final AdminDashboardService adminDashboardService;

    public AdminDashboardController(AdminDashboardService adminDashboardService) {
        this.adminDashboardService = adminDashboardService;
    }

    @GetMapping
    public ResponseEntity<AdminDashboardDTO> getAdminDashboardData(@RequestParam(required = false) List<String> states) {
        return ResponseEntity.ok(adminDashboardService.getAdminDashboardData(states));
    }

    /**
     * timeFrame is required, so a request without it is rejected with a 400 before the service is
     * called. Which values it accepts is decided by the service.
     */
    @GetMapping("/top-organizations")
    public ResponseEntity<List<AdminDashboardOrganizationDetailsDto>> getTopOrganizationsByRevenue(
            @RequestParam String timeFrame, @RequestParam(required = false) List<String> states) {
        return ResponseEntity.ok(adminDashboardService.getTopOrganizationsByRevenue(timeFrame, states));
    }

    @GetMapping("/payment-methods")
    public ResponseEntity<List<PaymentMethodDTO>> getPaymentMethodStatsByTimeFilter(
            @RequestParam String timeFilter, @RequestParam(required = false) List<String> states) {
        // timeFilter is likewise required, while states stays optional.
        return ResponseEntity.ok(adminDashboardService.getPaymentMethodStatsByTimeFilter(timeFilter, states));
    }

    @GetMapping("/interested-organizations")
    public ResponseEntity<List<OrganizationStatusDTO>> getOrganizationsWithStatus24() {
        return ResponseEntity.ok(adminDashboardService.getOrganizationsWithStatus24());
    }
}
