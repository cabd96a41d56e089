/*
 * JPA entity joining one platform role to one feature, with flags for read, write, delete and
 * action access and whether the pairing is selected. Both links are eager, so a loaded row also
 * brings its feature with that feature's group, and its role with the role's organization.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "platform_role_access_level")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PlatformRoleAccessLevel {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "access_id")
	private long accessId;
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "feature_id")
	private PlatformRoleFeatures roleFeatures;
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "role_id")
	private PlatformRole platformRole;
	/**
	 * These flags are boxed Booleans, so a NULL column reads as null rather than false.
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
