/*
 * Holds an organization's id, name and display name, the smallest of the organization shapes here.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationDropDown {
	private Integer organizationKeyId;
	private String organizationName;
	private String displayName;
}
