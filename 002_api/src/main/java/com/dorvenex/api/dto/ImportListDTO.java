package com.dorvenex.api.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One table of an import's data (Store, StoreType, Products, Brands, Categories): its columns and rows. */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ImportListDTO {
	private String title;
	private List<List<Map<String, Object>>> header;
	/**
	 * Each map is one row of the table.
	 */
	private List<Map<String, Object>> map;
}
