/*
 * Describes a product parameter with its name, description, value and status, plus linked
 * categories both as Integer ids and as CategoryManager entities.
 */
package com.dorvenex.api.dto;

import java.util.List;

import com.dorvenex.api.entity.CategoryManager;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProductParameterListDTO {

	private Long parameterId;
	private String name;
	private String description;
	private String value;
	private List<Integer> categoryId;
	private List<CategoryManager> categories;
	private String status;
}
