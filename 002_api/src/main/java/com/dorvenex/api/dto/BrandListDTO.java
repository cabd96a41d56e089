/*
 * Describes a brand by id, name, description, image URL and a text status, plus the id, name and
 * display name of its organization.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BrandListDTO {

	private Integer brandId;
	private String name;
	private String description;
	private String imageURL;
	private String status;
	private Integer organizationKeyId;
	private String organizationName;
	private String organizationDisplayName;
}
