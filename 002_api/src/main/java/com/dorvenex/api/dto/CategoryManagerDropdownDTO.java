/*
 * Holds a category's id, name and image URL, a compact counterpart of CategoryManagerDTO.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CategoryManagerDropdownDTO {

	private Integer categoryManagerId;
	private String name;
	private String imageURL;
}
