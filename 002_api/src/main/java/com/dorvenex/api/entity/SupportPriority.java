/*
 * Maps a support_priority row: an identity key and one priority label, with Lombok accessors.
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
@Table(name = "support_priority")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SupportPriority {

	/**
	 * The boxed Integer stays null until the database assigns the key on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "supportPriorityKeyId", nullable = false)
	private Integer Id;

	@Column(name = "priority")
	private String priority;

}
