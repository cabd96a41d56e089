/*
 * Carries one store's order and transaction totals for a report, built empty or through the
 * explicit constructor.
 */
package com.dorvenex.api.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StoreReportDto {

    /**
     * Parameters follow this signature rather than field order, and no all-arguments constructor
     * is generated, so callers must match it exactly.
     */
    public StoreReportDto(String storeDisplayName, Long totalOrderCount, String totalOrderAmount,
            Long transactionCount, String transactionAmount, String transactionStatus, Integer storeKeyId,
            String storeUniqueId) {
        this.storeDisplayName = storeDisplayName;
        this.totalOrderCount = totalOrderCount;
        this.totalOrderAmount = totalOrderAmount;
        this.transactionCount = transactionCount;
        this.transactionAmount = transactionAmount;
        this.transactionStatus = transactionStatus;
        this.storeKeyId = storeKeyId;
        this.storeUniqueId = storeUniqueId;
    }

    private String storeDisplayName;
    private Long totalOrderCount;
    /**
     * Amounts are held as text, so any formatting happens before they arrive; counts stay numeric.
     */
    private String totalOrderAmount;
    private Long transactionCount;
    private String transactionAmount;
    private String transactionStatus;
    private Integer storeKeyId;
    private String storeUniqueId;

}
