/*
 * An embeddable value with no identity of its own; its columns are stored in the table of whatever
 * entity or collection embeds it.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One sub-menu entry of a menu permission with its access flags. */
@Embeddable
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubMenuPermission {
	@Column(name = "title")
	private String title;
	@Column(name = "path")
	private String path;
	/**
	 * The flags are Boolean wrappers, so each one can be null as well as true or false.
	 */
	@Column(name = "is_read")
	private Boolean read;
	@Column(name = "is_write")
	private Boolean write;
	@Column(name = "is_delete")
	private Boolean delete;
	@Column(name = "is_action")
	private Boolean action;
	@Column(name = "is_selected")
	private Boolean selected;
}
