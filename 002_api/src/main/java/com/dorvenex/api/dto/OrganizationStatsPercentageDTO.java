/*
 * Lombok @Data holder for organization counts, with no constructor annotations; primitive fields
 * start at zero.
 */
package com.dorvenex.api.dto;

import lombok.Data;

@Data
public class OrganizationStatsPercentageDTO {
    private long totalOrganizations;
    private double organizationsAddedLastMonth;
    private double organizationsAddedCurrentMonth;
    private double PercentageTotal;

}
