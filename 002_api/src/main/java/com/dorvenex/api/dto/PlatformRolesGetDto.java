/*
 * Holds a role's int key, name, status text and an undeletable flag that defaults to false.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PlatformRolesGetDto {

	private int pRoleKeyId;
	private String roleName;
	private String status;
	private boolean undeletable;
}
