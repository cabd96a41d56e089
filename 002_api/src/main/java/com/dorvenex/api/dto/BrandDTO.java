/*
 * Holds a brand's name, description and isMaster flag; the Boolean flag may be null.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BrandDTO {

	private String name;
	private String description;
	private Boolean isMaster;
}
