/*
 * Exposes business dashboard figures under /api/dashboard-business. Each handler forwards to
 * DashboardBusiness and returns its value in a 200 response. Some endpoints cover all data; others
 * are scoped by an organization id in the path. The date-driven endpoints take ISO date-time query
 * parameters, which Spring parses into LocalDateTime before the service sees them.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.service.DashboardBusiness;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/dashboard-business")
public class DashboardBusinessController {

    private final DashboardBusiness dashboardBusiness;

    public DashboardBusinessController(DashboardBusiness dashboardBusiness) {
        this.dashboardBusiness = dashboardBusiness;
    }

    @GetMapping("/total")
    public ResponseEntity<BigDecimal> totalBusinessGenerated() {
        return ResponseEntity.ok(dashboardBusiness.TotalBusinessGenerated());
    }

    @GetMapping("/report")
    public ResponseEntity<Map> generateReport() {
        return ResponseEntity.ok(dashboardBusiness.generateReport());
    }

    @GetMapping("/growth-percentage")
    public ResponseEntity<BigDecimal> growthPercentage() {
        return ResponseEntity.ok(dashboardBusiness.growthPercentage());
    }

    /**
     * current must be a full ISO date-time with a T between the date and the time. A missing or
     * unparseable value is rejected with a 400, and the service is not called.
     */
    @GetMapping("/by-month")
    public ResponseEntity<BigDecimal> byMonth(@RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime current) {
        return ResponseEntity.ok(dashboardBusiness.byMonth(current));
    }

    @GetMapping("/growth")
    public ResponseEntity<BigDecimal> getGrowth(@RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime endDate) {
        // Both bounds are required and passed through unchecked, so any ordering rule between
        // startDate and endDate is left to the service.
        return ResponseEntity.ok(dashboardBusiness.getGrowth(startDate, endDate));
    }

    @GetMapping("/consumers")
    public ResponseEntity<Map<String, String>> byConsumers() {
        return ResponseEntity.ok(dashboardBusiness.byConsumers());
    }

    @GetMapping("/organization-sales")
    public ResponseEntity<Set> organizationSale() {
        return ResponseEntity.ok(dashboardBusiness.organizationSale());
    }

    @GetMapping("/organization/{orgId}/growth")
    public ResponseEntity<BigDecimal> getOrgGrowth(@PathVariable Integer orgId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime endDate) {
        // Same date handling as the global growth endpoint, narrowed to the organization id in the
        // path.
        return ResponseEntity.ok(dashboardBusiness.getOrgGrowth(orgId, startDate, endDate));
    }

    @GetMapping("/organization/{organizationId}/store-sales")
    public ResponseEntity<Set<Object>> storeSales(@PathVariable Integer organizationId) {
        // The path variable is named organizationId here, while the growth endpoint above uses
        // orgId; both bind to an Integer, and a non-numeric value gets a 400.
        return ResponseEntity.ok(dashboardBusiness.storeSales(organizationId));
    }

    @GetMapping("/organization/{organizationId}/user-stats")
    public ResponseEntity<Map<String, Object>> getUserStatsByOrganizationId(@PathVariable Integer organizationId) {
        return ResponseEntity.ok(dashboardBusiness.getUserStatsByOrganizationId(organizationId));
    }
}
