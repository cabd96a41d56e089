/*
 * Maps a user type number and name, with a key generated by the database.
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

/** An organization / platform user type: its number (organizationType) and its name. */
@Entity
@Table(name = "user_type")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserType {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "typeKeyId")
	private Integer typeKeyId;

	/**
	 * A primitive short, so a new instance has typeNo 0 and the field cannot hold null.
	 */
	@Column(name = "typeNo")
	private short typeNo;

	@Column(name = "typeName")
	private String typeName;
}
