/*
 * Describes one category row with its organization and parent category names, as a Lombok data
 * object built positionally or via setters.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CategoryManagerListDTO {

	private Integer categoryManagerId;
	private String name;
	private String description;
	private String imageURL;
	private String status;
	private Integer organizationKeyId;
	private String label;
	private String organizationName;
	private String organizationDisplayName;
	/**
	 * The boxed parent id and name stay null unless set, so readers must handle null.
	 */
	private Integer parentCategoryId;
	private String parentCategoryName; 
	


}
