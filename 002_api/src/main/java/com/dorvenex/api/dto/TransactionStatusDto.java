/*
 * Holds one status option as label and value strings.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TransactionStatusDto {
	private String label;
	private String value;
}
