/*
 * Pairs a week label with its sales amount, and @Data supplies accessors, equality and
 * constructors.
 */
package com.dorvenex.api.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WeeklySalesDto {
	private String weekLabel;
	private BigDecimal salesAmount;
}
