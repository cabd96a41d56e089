/*
 * Describes a platform role tied to an organization type, with Lombok-generated accessors.
 */
package com.dorvenex.api.dto;

import com.dorvenex.api.entity.Organization;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PlatformRoleDTO {
	/**
	 * Primitive fields start at 0 or false under the no-args constructor, while the boxed
	 * organizationType starts null.
	 */
	private int pRoleKeyId;
	private Short organizationType;
	private String roleName;
	private Organization organization;
	private short status;
	private boolean undeletable;
}
