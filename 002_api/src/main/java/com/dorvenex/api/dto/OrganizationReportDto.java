/*
 * Lombok-built carrier for one organization's order and transaction totals, with both its numeric
 * and string identifiers.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationReportDto {
    private String organizationName;
    private Long totalOrderCount;
    /**
     * Amounts are kept as strings, unlike the Long counts beside them.
     */
    private String totalOrderAmount;

    private Long transactionCount;
    private String transactionAmount;
    private String transactionStatus;

    private Integer organizationKeyId;
    private String orgUniqueId;
}
