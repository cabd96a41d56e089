/*
 * Holds a brand's id, name and image URL, fewer fields than BrandListDTO carries.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BrandDropdownDTO {

	private Integer brandId;
	private String name;
	private String imageURL;
}
