package com.dorvenex.api.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data Transfer Object (DTO) for Dashboard Response.
 * This class encapsulates the response data for the dashboard.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DashboardResponseDto {
  /**
   * The all-args constructor takes these fields in declaration order, so reordering or inserting
   * one changes every positional constructor call.
   */
  private BigDecimal previousMonthSales;
  private List<WeeklySalesDto> weeklySales;
  /**
   * This is a primitive int, so it reads 0 rather than null when unset.
   */
  private int promotionCount;
  private List<PromotionDetailsDto> promotions;
  private BigDecimal totalBusiness;
  private List<PromotionDetailsDto> forthcomingPromotions;
  private String opportunities;

}
