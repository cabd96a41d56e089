/*
 * Links a role to a feature by their ids and names, with nullable read, write, delete, action and
 * selected flags and a primitive access id.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PlatformRoleAccessLevelDto {

	private long accessId;
	private int featureId;
	private String featureName;
	private int pRoleKeyId;
	private String roleName;
	private Boolean read;
	private Boolean write;
	private Boolean delete;
	private Boolean action;
	private Boolean selected;
}
