/*
 * Wraps a list of string-keyed maps as graph series, and @Data supplies accessors, equals and
 * toString.
 */
package com.dorvenex.api.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class OrderGraphResponseDTO {

	private List<Map<String,Object>> graphSeriesList;

	public OrderGraphResponseDTO() {
		super();
	}

	public OrderGraphResponseDTO(List<Map<String, Object>> graphSeriesList) {
		super();
		this.graphSeriesList = graphSeriesList;
	}
	
	
}
