/*
 * Describes one entry with title, path and icon, nullable read, write, delete, action and selected
 * flags, and SubMenuPermission entities as its children.
 */
package com.dorvenex.api.dto;

import com.dorvenex.api.entity.SubMenuPermission;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Permission {

	private Integer pUserPermissionKeyId;
	private String title;
	private String path;
	private String icon;
	private Boolean read;
	private Boolean write;
	private Boolean delete;
	private Boolean action;
	private Boolean selected;
	private List<SubMenuPermission> children;
}
