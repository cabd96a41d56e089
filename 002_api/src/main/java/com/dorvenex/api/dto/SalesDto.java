package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * DTO representing overall sales summary.
 * Includes today's sales, total orders, total customers, and total sales.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SalesDto {

    /**
     * Sales data for today with its percentage change.
     */
    private TodaySalesDto todaySales = new TodaySalesDto("0", "0%");

    /**
     * Total number of orders with its percentage change.
     */
    private TotalOrdersDto totalOrders = new TotalOrdersDto(0, "0%");

    /**
     * Total number of customers with its percentage change.
     */
    private TotalCustomersDto totalCustomers = new TotalCustomersDto(0, "0%");

    /**
     * Total sales amount.
     */
    private Double totalSales = 0.0;

    /**
     * Nested DTO representing total sales amount and its percentage change.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    public static class TotalSalesDto {
        /**
         * Never referenced by SalesDto fields; totalSales is held as a plain Double instead of
         * this wrapper.
         */
        private String amount;            // Total sales as string
        private String percentageChange;  // Percentage change
    }

    /**
     * Nested DTO representing the total number of orders and percentage change.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    public static class TotalOrdersDto {
        /**
         * Boxed Integer, so a setter can store null even though the outer default starts at 0.
         */
        private Integer count;            // Number of orders
        private String percentageChange;  // Percentage change
    }

    /**
     * Nested DTO representing the total number of customers and percentage change.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    public static class TotalCustomersDto {
        /**
         * Same shape as TotalOrdersDto but kept as a separate type so each can change
         * independently.
         */
        private Integer count;            // Number of customers
        private String percentageChange;  // Percentage change
    }

    /**
     * Nested DTO representing today's sales data and its percentage change.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    public static class TodaySalesDto {
        /**
         * Amount is a String, so any formatting is fixed by whoever builds it; the field default
         * is "0" with "0%".
         */
        private String amount;            // Today's sales as string
        private String percentageChange;  // Percentage change
    }
}
