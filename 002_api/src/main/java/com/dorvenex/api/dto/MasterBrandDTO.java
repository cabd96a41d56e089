/*
 * Holds a master brand's id, name, description, image URL and status, the status kept as text.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MasterBrandDTO {

	private Integer masterBrandId;
	private String name;
	private String description;
	private String imageURL;
	private String status;
}
