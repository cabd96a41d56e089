/*
 * Holds a transaction's date and time, amount as a BigDecimal, method type and Long id.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TransactionDto {
    private LocalDateTime transactionDate;
    private BigDecimal amount;
    private String methodType;
    private Long transactionId;
}
