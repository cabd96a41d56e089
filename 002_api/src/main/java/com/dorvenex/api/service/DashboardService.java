/*
 * Declares the dashboard operations callers request by a Long organization id: dashboard data,
 * combined inventory and MOQ data, store business analysis, and a list of sales by store and
 * promotions.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.CombinedInventoryAndMOQResponseDto;
import com.dorvenex.api.dto.DashboardResponseDto;
import com.dorvenex.api.dto.SalesByStoreDto;
import com.dorvenex.api.dto.TotalBusinessDto;

import java.util.List;

public interface DashboardService {
    DashboardResponseDto getDashboardData(Long organizationId);
    CombinedInventoryAndMOQResponseDto getCombinedInventoryAndMOQData(Long organizationId);
    TotalBusinessDto getStoreBusinessAnalysis(Long organizationId);
    List<SalesByStoreDto> getSalesByStoreAndPromotions(Long organizationId);
}
