/*
 * Holds chart data: x-axis labels, sales amounts and order counts, plus loosely typed totals and
 * breakdown maps.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class SalesOrderGraphDto {
    /**
     * Lombok names these accessors getXAxis and setXAxis.
     */
    private List<String> xAxis;
    private List<BigDecimal> sales;
    private List<Long> orders;
    private Map<String, Object> totals;
    private List<Map<String, Object>> breakdown;
}
