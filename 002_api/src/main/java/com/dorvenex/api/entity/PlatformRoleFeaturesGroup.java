/*
 * JPA entity for rows of platform_role_features_group, the groups that features point to through
 * group_id, each with a name, an order value, an organization type, an icon string and a
 * sub_main_in flag.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "platform_role_features_group")
public class PlatformRoleFeaturesGroup {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "group_id")
	private int groupId;
	@Column(name = "group_name")
	private String groupName;
	@Column(name = "group_order")
	private int groupOrder;
	/**
	 * Features also store their own org_type, and no code here requires the two values to match.
	 */
	@Column(name = "org_type")
	private short orgType;
	@Column(name = "sub_main_in")
	private boolean subMainIn;
	@Column(name = "icon")
	private String icon;
}
