/*
 * Carries one page of results in data, plus total elements, total pages, page number and page
 * size.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ApiResponsePage<T> {

	private T data;
	private long totalElements;
	private int totalPages;
	private int pageNumber;
	private int pageSize;
}
