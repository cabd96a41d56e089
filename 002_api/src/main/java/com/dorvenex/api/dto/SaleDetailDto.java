/*
 * Describes one order by number, total amount and date, as a Lombok bean with empty and full
 * constructors.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SaleDetailDto {

    private String orderNo;
    private BigDecimal totalAmount;
    private Date orderDate;
}
