/*
 * Holds one stock order's summary for listing: its identifiers, dates, status, payment and
 * delivery details, owning organization and store, and total. Lombok generates the accessors,
 * equality, toString and both constructors.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ListStockOrderDTO {
    /**
     * A primitive long, so it reads 0 when unset, while the Integer keys below can be null.
     */
    private long orderId;
    private String orderNo;
    private java.util.Date orderDate;
    private java.util.Date expectedDeliveryDate;
    private String status;
    private String paymentMode;
    private String deliveryLocation;
    private Integer organizationKeyId;
    private String organizationName;
    private String displayName;
    private Integer storeKeyId;
    private String storeUniqueName;
    private String storeDisplayName;
    private BigDecimal totalAmount;
}
