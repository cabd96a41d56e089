/*
 * Maps create, update, delete and list calls for stock orders under /api/stock-order onto
 * StockOrderService. Mutating calls return the service's message string, with 201 for creation and
 * 200 otherwise. The paged listing passes its page, size, sort, search and scope parameters
 * through unchanged and returns the service's page wrapper. Order items are deleted and listed
 * through their own sub-paths.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.ListStockOrderDTO;
import com.dorvenex.api.dto.ListStockOrderItemDTO;
import com.dorvenex.api.dto.StockOrderDTO;
import com.dorvenex.api.service.StockOrderService;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/stock-order")
@AllArgsConstructor
public class StockOrderController {


    /**
     * Set through the Lombok all-args constructor; every handler delegates to it.
     */
    private final StockOrderService stockOrderService;


    @PostMapping
    public ResponseEntity<String> createOrder(@RequestBody StockOrderDTO stockOrderDTO){

        String response = stockOrderService.createOrder(stockOrderDTO);
        // Creation answers 201 Created with the service's text as the body.
        return new ResponseEntity<>(response, HttpStatus.CREATED);
    }

    @PutMapping("/{orderId}")
    public ResponseEntity<String> updateOrder(@RequestBody StockOrderDTO stockOrderDTO,@PathVariable long orderId){
            // The order id comes from the path and is passed separately from the body, so the
            // service receives both.
            String response = stockOrderService.updateOrder(stockOrderDTO,orderId);
            return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @DeleteMapping("/{orderId}")
    public ResponseEntity<String> deleteStockOrder(@PathVariable long orderId){
        // Removes a whole order by its id, and the reply is the service's message with 200.
        String response = stockOrderService.deleteStockOrder(orderId);
        return  new ResponseEntity<>(response,HttpStatus.OK);
    }

    @DeleteMapping("/delete-item/{orderItemId}")
    public ResponseEntity<String> deleteStockOrderItem(@PathVariable long orderItemId){
        // The literal delete-item segment keeps this path apart from the order delete, whose id
        // would otherwise take the same position.
        String response =  stockOrderService.deleteStockOrderItem(orderItemId);
        return  new ResponseEntity<>(response,HttpStatus.OK);
    }

    @GetMapping
    public ResponseEntity<ApiResponsePage<List<ListStockOrderDTO>>> getStockOrders(
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(defaultValue = "orderNo") String sortField,
            @RequestParam(defaultValue = "asc") String sortOrder,
            @RequestParam(required = false) String search,
            @RequestParam(required = false) Integer organizationKeyId,
            @RequestParam(required = false) Integer storeKeyId)

    {
        // The page defaults to 1 here, unlike the zero-based default in the report listing. All
        // seven values reach the service unchanged, and search and both key ids are null when
        // omitted.
        ApiResponsePage<List<ListStockOrderDTO>> responsePage = stockOrderService.getStockOrderByOrg(page, size, sortField, sortOrder, search,organizationKeyId,storeKeyId);
        return new ResponseEntity<>(responsePage, HttpStatus.OK);
    }

    @GetMapping("/items/{orderId}")
    public ResponseEntity<List<ListStockOrderItemDTO>> getOrderItems(@PathVariable long orderId){
        // Lists the items of one order; orderId must parse as a long or binding fails with 400.
        List<ListStockOrderItemDTO> orderItems = stockOrderService.getOrderItem(orderId);
        return new ResponseEntity<>(orderItems,HttpStatus.OK);
    }

}
