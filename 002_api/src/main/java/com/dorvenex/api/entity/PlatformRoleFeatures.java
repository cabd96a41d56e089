/*
 * JPA entity for rows of platform_role_features, each holding a display name, a path, a menu
 * position and an organization type, and pointing to one group through group_id.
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
@Data
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "platform_role_features")
public class PlatformRoleFeatures {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "feature_id")
	private int featureId;
	@Column(name = "feature_name")
	private String featureName;
	@Column(name = "org_type")
	private short orgType;
	@Column(name = "feature_path")
	private String featurePath;
	@Column(name = "menu_order")
	private int menuOrder;
	/**
	 * Eager fetching loads the group with each feature, so access-level rows reach the group
	 * through this link without a further query.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "group_id")
	private PlatformRoleFeaturesGroup platformRoleFeaturesGroup;

}
