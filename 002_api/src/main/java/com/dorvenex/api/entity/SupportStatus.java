/*
 * Maps a list of support status labels, each with a key generated by the database.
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

/**
 * JPA lookup entity holding client-side support status labels.
 */
@Entity
@Table(name = "support_status")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SupportStatus {

	/**
	 * The field is spelled Id with a capital letter, and Lombok still generates getId and setId;
	 * nullable = false only affects schema generation.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "statusKeyId", nullable = false)
	private Integer Id;

	@Column(name = "status")
	private String status;
}
