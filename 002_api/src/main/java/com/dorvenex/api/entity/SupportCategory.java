/*
 * Maps a support_category row: an identity key plus category and modelCategory text, with Lombok
 * accessors.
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
@Table(name = "support_category")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SupportCategory {

	/**
	 * A capitalised field named Id, so Lombok's getter and setter are getId and setId.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "supportCategoryKeyId", nullable = false)
	private Integer Id;

	@Column(name = "category")
	private String category;

	@Column(name = "modelCategory")
	private String modelCategory;

}
