/*
 * Holds a category's name, label and description, and the id of its parent category, which may be
 * null.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CategoryManagerDTO {

	private String name;
	private String label;
	private String description;
	private Integer parentCategoryId;
}
