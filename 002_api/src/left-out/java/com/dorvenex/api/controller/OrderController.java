/*
 * Exposes the order REST endpoints under /api/orders. Each handler binds query parameters, path
 * variables or a JSON body, delegates to OrderService, and wraps the result in a ResponseEntity.
 * The controller keeps no state beyond its two injected services, so the endpoints can be called
 * in any order. Only updateProduct reads the Authorization header, decoding its JWT through
 * JwtService to find the acting user's key before calling the service. Most answers are 200 OK;
 * createOrder answers 201 Created, and the dashboard handler replaces an empty result with a fixed
 * empty shape.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.OrderCreationRequestDto;
import com.dorvenex.api.dto.OrderDTO;
import com.dorvenex.api.dto.OrderGraphResponseDTO;
import com.dorvenex.api.dto.OrderListDTO;
import com.dorvenex.api.dto.OrderUpdateDTO;
import com.dorvenex.api.dto.ProductInfoDTO;
import com.dorvenex.api.dto.UserOrderDTO;
import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreCoupons;
import com.dorvenex.api.service.JwtService;
import com.dorvenex.api.service.OrderService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/orders")
public class OrderController {

    /**
     * Both collaborators arrive through the constructor and are final, so they are fixed once
     * Spring builds the controller.
     */
    private final OrderService orderService;
    private final JwtService jwtService;

    @Autowired
    public OrderController(OrderService orderService, JwtService jwtService) {
        this.orderService = orderService;
        this.jwtService = jwtService;
    }

    /**
     * No parameters are read, so every caller gets the same graph data the service computes.
     */
    @GetMapping("/order-graph")
    public ResponseEntity<OrderGraphResponseDTO> getOrderGraphData() {
        OrderGraphResponseDTO response = orderService.getOrderResponseGraph();
        return ResponseEntity.ok(response);
    }

    /**
     * All five filters are optional, and any that are left out reach the service as null. The
     * dates must follow yyyy-MM-dd; a value in another form fails binding before the service runs.
     */
    @GetMapping("/user-order")
    public ResponseEntity<Set<UserOrderDTO>> getUserOrders(
            @RequestParam(required = false) String orderNo,
            @RequestParam(required = false) Integer storeKeyId,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE, pattern = "yyyy-MM-dd") Date fromDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE, pattern = "yyyy-MM-dd") Date toDate,
            @RequestParam(required = false) Integer userKeyId) {
        Set<UserOrderDTO> userOrders = orderService.getUser(orderNo, storeKeyId, fromDate, toDate, userKeyId);
        return ResponseEntity.ok(userOrders);
    }

    /**
     * When a parameter is absent, Spring applies these defaults: page 1, size 10, sort by
     * orderKeyId with sortOrder "des". The strings are forwarded untouched, so
     * OrderService.getOrder decides how page numbering and the sortOrder text are read.
     */
    @GetMapping
    public ResponseEntity<ApiResponsePage<List<OrderDTO>>> getOrders(
            @RequestParam(value = "page", defaultValue = "1") int page,
            @RequestParam(value = "size", defaultValue = "10") int size,
            @RequestParam(value = "sortField", defaultValue = "orderKeyId") String sortField,
            @RequestParam(value = "sortOrder", defaultValue = "des") String sortOrder,
            @RequestParam(value = "searchText", required = false) String searchText,
            @RequestParam(required = false) String orderNo,
            @RequestParam(required = false) Integer storeKeyId,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE, pattern = "yyyy-MM-dd") Date fromDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE, pattern = "yyyy-MM-dd") Date toDate,
            @RequestParam(required = false) Integer userKeyId,
            @RequestParam(required = false) String filter) {

        // Arguments are passed by position, filters first and paging last, which is not the order
        // of this method's own parameters. Keep them aligned with the service signature when
        // adding one.
        ApiResponsePage<List<OrderDTO>> orders = orderService.getOrder(orderNo, storeKeyId, fromDate, toDate,
                userKeyId, page, size, sortField, sortOrder, searchText, filter);
        return ResponseEntity.ok(orders);
    }

    @GetMapping("/product/{orderKeyId}")
    public ResponseEntity<OrderListDTO> getOrderProducts(@PathVariable Long orderKeyId) {
        OrderListDTO orderListDTO = orderService.getProduct(orderKeyId);
        return ResponseEntity.ok(orderListDTO);
    }

    /**
     * The success text is built only after the service returns; if the service throws, the
     * exception propagates and no message is sent.
     */
    @DeleteMapping("/{orderKeyId}")
    public ResponseEntity<String> deleteOrderById(@PathVariable Long orderKeyId) {
        orderService.deleteOrderById(orderKeyId);
        return ResponseEntity.ok("Order with ID " + orderKeyId + " deleted successfully");
    }

    @DeleteMapping("/{orderKeyId}/products/{productKeyId}")
    public ResponseEntity<String> deleteOrderProduct(
            @PathVariable Long orderKeyId,
            @PathVariable Long productKeyId) {
        orderService.deleteOrderProduct(orderKeyId, productKeyId);
        return ResponseEntity.ok("Order product with ID " + productKeyId + " deleted successfully from order with ID "
                + orderKeyId);
    }

    @PutMapping("/{orderKeyId}/products")
    public ResponseEntity<String> updateProduct(@PathVariable Long orderKeyId,
            @RequestBody OrderUpdateDTO orderUpdateDTO,
            @RequestHeader("Authorization") String authorizationHeader) {

        // Drops the first seven characters, the length of a "Bearer " prefix, to get the raw
        // token. A header shorter than seven characters throws StringIndexOutOfBoundsException
        // here.
        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);

        // The claim may come back as either Integer or Long, so both are widened to Long. A
        // missing claim or any other type leaves userKeyId null, and null is what the service
        // receives.
        Object userKeyIdObject = claims.get("UserKeyId");
        Long userKeyId = null;

        if (userKeyIdObject instanceof Integer) {
            userKeyId = ((Integer) userKeyIdObject).longValue();
        } else if (userKeyIdObject instanceof Long) {
            userKeyId = (Long) userKeyIdObject;
        }

        String message = orderService.updateProduct(orderKeyId, orderUpdateDTO, userKeyId);

        return ResponseEntity.ok(message);
    }

    /**
     * On a null or empty result, the fallback returns monthAnalytic, yAxis and zAxis each as an
     * empty array, so clients always see the same three fields.
     */
    @GetMapping("/dashboard/{organizationId}")
    public ResponseEntity<?> getDashboardAnalytics(@PathVariable("organizationId") Integer organizationId) {
        Map<Object, Object> analytics = orderService.getDashboardAnalytics(organizationId);
        if (analytics != null && !analytics.isEmpty()) {
            return ResponseEntity.ok(analytics);
        } else {
            Map<Object, Object> map = new LinkedHashMap<>();
            // This one list instance is shared by all three keys, so anything added to it would
            // appear under every key.
            List<String> list = new ArrayList<>();
            map.put("monthAnalytic", list);
            map.put("yAxis", list);
            map.put("zAxis", list);
            return ResponseEntity.ok(map);
        }
    }

    /**
     * The phone number comes from the query string and the order details from the JSON body. The
     * created entity is returned with 201 Created.
     */
    @PostMapping("/create")
    public ResponseEntity<Order> createOrder(
            @RequestParam String mobileNumber,
            @RequestBody OrderCreationRequestDto orderRequest) {
        System.out.println("Mobile Number: " + mobileNumber);
        System.out.println("Order Request: " + orderRequest);

        Order createdOrder = orderService.createOrder(mobileNumber, orderRequest);
        return ResponseEntity.status(HttpStatus.CREATED).body(createdOrder);
    }

    @GetMapping("/stores")
    public ResponseEntity<List<OrganizationStore>> getStoresByOrganization() {
        List<OrganizationStore> stores = orderService.getStoresByOrganization();
        return ResponseEntity.ok(stores);
    }

    @GetMapping("/stores/{storeId}/products")
    public ResponseEntity<List<ProductInfoDTO>> getProductsByStore(@PathVariable Long storeId) {
        // The path storeId is passed through unchanged, and an empty list is still answered with
        // 200.
        List<ProductInfoDTO> products = orderService.getProductsByStore(storeId);
        return ResponseEntity.ok(products);
    }

    @GetMapping("/stores/{storeId}/coupons")
    public ResponseEntity<List<OrganizationStoreCoupons>> getCouponsByStore(@PathVariable Long storeId) {
        List<OrganizationStoreCoupons> coupons = orderService.getCouponsByStore(storeId);
        return ResponseEntity.ok(coupons);
    }
    @GetMapping("/status-counts")
    public ResponseEntity<Map<String, Long>> getOrderStatusCounts(
            @RequestParam Long organizationId,
            @RequestParam(required = false) Short status) {
        // status is optional and reaches the service as null when omitted. The map the service
        // returns is sent as it is.
        Map<String, Long> statusCounts = orderService.getOrderStatusCounts(organizationId, status);
        return ResponseEntity.ok(statusCounts);
    }
}
