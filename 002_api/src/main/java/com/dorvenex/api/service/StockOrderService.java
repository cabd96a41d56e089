/*
 * Declares stock order create, update, soft delete of a whole order or a single item, a paged
 * listing and an item list; StockOrderServiceImpl implements it and moves store stock along with
 * the items.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.ListStockOrderDTO;
import com.dorvenex.api.dto.ListStockOrderItemDTO;
import com.dorvenex.api.dto.StockOrderDTO;

import java.util.List;

public interface StockOrderService {

    String createOrder(StockOrderDTO stockOrderDTO);

    String updateOrder(StockOrderDTO stockOrderDTO, long orderId);

    String deleteStockOrder(long orderId);

    String deleteStockOrderItem(long orderItemId);

    /**
     * In StockOrderServiceImpl the page number starts at 1, and a null organizationKeyId means the
     * caller's own organization.
     */
    ApiResponsePage<List<ListStockOrderDTO>> getStockOrderByOrg(int page, int size, String sortField, String sortOrder,
            String search, Integer organizationKeyId, Integer storeKeyId);

    List<ListStockOrderItemDTO> getOrderItem(long orderId);
}
