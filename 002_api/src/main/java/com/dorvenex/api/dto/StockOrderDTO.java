/*
 * Carries a stock order header and its line items, with accessors and both constructors supplied
 * by Lombok.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class StockOrderDTO {
        private String orderNo;
        private Date orderDate;
        private Date expectedDeliveryDate;
        private String status;
        private String paymentMode;
        private String deliveryLocation;
        private Integer organizationKeyId;
        private Integer storeKeyId;
        private BigDecimal totalAmount;
        /**
         * The initializer gives a no-args instance an empty list, but the all-args constructor
         * stores whatever list is passed in, including null.
         */
        private List<StockOrderItemDTO> stockOrderItemDTOS = new ArrayList<>();
}
