/*
 * Wraps a list of graph series, each a map from string keys to arbitrary values.
 */
package com.dorvenex.api.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TransactionGraphResponseDTO {
	 private List<Map<String, Object>> graphSeriesList;
}
