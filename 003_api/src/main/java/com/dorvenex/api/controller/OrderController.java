/*
 * Manages a user's orders under /api/user: creating an order from a cart, updating an order from a
 * raw Order entity body, and reading one order's details, a user's full order list or an order's
 * bill. Every handler logs receipt, passes the path ids straight to OrderService and wraps the
 * result in a 200 response. Exceptions from the service propagate to Spring's error handling.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.OrderBillDTO;
import com.dorvenex.api.dto.OrderDto;
import com.dorvenex.api.dto.OrderListDTO;
import com.dorvenex.api.entity.Order;
import com.dorvenex.api.service.OrderService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

////////this controller for manage the order of the user
@RestController
@RequestMapping("/api/user")
public class OrderController {

	private static final Logger logger = LoggerFactory.getLogger(OrderController.class);

	@Autowired
	private OrderService orderService;

	public OrderController(OrderService orderService) {
		this.orderService = orderService;
	}

	@PostMapping("/{userKeyId}/{cartKeyId}/orders/create-order")
	public ResponseEntity<Map<String, Object>> createOrder(@PathVariable int userKeyId,
			@PathVariable Integer cartKeyId) {
		logger.info("Received Create Order request /api/user/{userKeyId}/{cartKeyId}/orders/create-order");
		Map<String, Object> order = orderService.createOrder(userKeyId, cartKeyId);
		logger.info("Create Order request successful.");
		return ResponseEntity.ok(order);
	}

	/**
	 * The request body binds straight onto the Order entity, and the service receives the
	 * arguments as userKeyId, body, orderKeyId, which differs from the path order.
	 */
	@PutMapping("/{userKeyId}/orders/{orderKeyId}/update-order")
	public ResponseEntity<String> updateOrder(@PathVariable int userKeyId, @PathVariable int orderKeyId,
			@RequestBody Order updatedOrderRequest) {
		logger.info("Received Update Order request /api/user/{userKeyId}/orders/{orderKeyId}/update-order");
		orderService.updateOrder(userKeyId, updatedOrderRequest, orderKeyId);
		logger.info("Get Order Info request successful.");
		// The response is this fixed text in every successful case; the updated order itself is
		// not returned.
		return ResponseEntity.ok("Order updated successfully");
	}

	/**
	 * orderKeyId binds as Long here and in getOrderBill but as int in updateOrder; a path segment
	 * that is not a number fails conversion and Spring answers 400 before the handler runs.
	 */
	@GetMapping("/{userKeyId}/orders/{orderKeyId}/get-order-info")
	public ResponseEntity<List<OrderDto>> getOrderInfo(@PathVariable int userKeyId,
			@PathVariable Long orderKeyId) {
		logger.info("Received Get Order Info request /api/user/{userKeyId}/orders/{orderKeyId}/get-order-info");
		List<OrderDto> order = orderService.getOrderInfo(userKeyId, orderKeyId);
		logger.info("Get Order Info request successful.");
		return ResponseEntity.ok(order);
	}

	@GetMapping("/{userKeyId}/orders/get-all-order-list")
	public ResponseEntity<List<OrderListDTO>> getAllOrderList(@PathVariable Integer userKeyId) {
		logger.info("Received Get All Order List request /api/user/{userKeyId}/orders/get-all-order-list");
		List<OrderListDTO> orderList = orderService.getAllOrderList(userKeyId);
		logger.info("Get All Order List request successful.");
		return ResponseEntity.ok(orderList);
	}

	@GetMapping("/{userKeyId}/orders/{orderKeyId}/get-order-bill")
	public ResponseEntity<OrderBillDTO> getOrderBill(@PathVariable int userKeyId,
			@PathVariable Long orderKeyId) {
		logger.info("Received Get Order bill request /api/user/{userKeyId}/orders/{orderKeyId}/get-order-bill");
		OrderBillDTO orderBill = orderService.getOrderBill(userKeyId, orderKeyId);
		logger.info("Get Order bill request successful.");
		return ResponseEntity.ok(orderBill);
	}

}
