package com.dorvenex.api.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An uploaded import's columns: map holds the file's header cells (label, column index), sources the
 * fields the import needs (label, the column chosen for it or -1).
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ImportHeaderDTO {
	/**
	 * Primitive int, so an unset value reads as 0, not null.
	 */
	private int importId;
	private List<Map<String, Object>> sources;
	private List<Map<String, Object>> map;
}
