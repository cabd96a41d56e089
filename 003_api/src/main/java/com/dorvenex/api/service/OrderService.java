/*
 * Declares order operations scoped to a user key: creating an order for a store, updating one, and
 * reading its bill, its details, or the user's full order list.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.OrderBillDTO;
import com.dorvenex.api.dto.OrderDto;
import com.dorvenex.api.dto.OrderListDTO;
import com.dorvenex.api.entity.Order;

import java.util.List;
import java.util.Map;

public interface OrderService {

	Map<String, Object> createOrder(int UserKeyId, Integer storeKeyId);

	void updateOrder(int UserKeyId, Order order, int orderKeyId);

	OrderBillDTO getOrderBill(int userKeyId,Long orderKeyId);

	List<OrderDto> getOrderInfo(int userKeyId, Long orderKeyId);

	List<OrderListDTO> getAllOrderList(Integer userKeyId);
}
