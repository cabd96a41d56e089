/*
 * Lombok derives accessors from the capitalized fields, such as getAmount, and only a no-argument
 * constructor exists.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;
import java.math.BigInteger;

import lombok.Data;

@Data
public class TicketAnalyticDataDTO {

    private BigDecimal Amount;
    private BigInteger Count;
    private String Name;
    private BigInteger Percent;

}
