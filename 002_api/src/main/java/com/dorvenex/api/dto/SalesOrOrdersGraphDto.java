package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO representing graphical data for sales or orders.
 * Contains the day, total orders, and sales amount for visualization purposes.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SalesOrOrdersGraphDto {

    /**
     * Day of the sales or orders.
     */
    private String day;

    /**
     * Total number of orders for the given day.
     */
    private int totalOrders;

    /**
     * Total sales amount for the given day.
     */
    private String totalSalesAmount;
}
