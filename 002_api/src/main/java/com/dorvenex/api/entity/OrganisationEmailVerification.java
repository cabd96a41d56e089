/*
 * Maps one email-verification row for an organization: the address, the link that was sent, when
 * it was sent, when it expires and when it was verified. Lombok generates the accessors, equals,
 * hashCode, toString and both constructors.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "organisation_email_verification")
public class OrganisationEmailVerification {
	/**
	 * The database assigns the key from an identity column, so it stays null until the entity is
	 * first persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long Id;

	@Column(name = "emailId", nullable = false)
	private String emailId;

	/**
	 * This is loaded lazily through the organizationKeyId column, so the organization is fetched
	 * on first access.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "organizationKeyId", referencedColumnName = "organizationKeyId")
	private Organization organization;

	@Column(name = "emailVerifiedOn")
	private Date emailVerifiedOn;

	@Column(name = "emailExpiryTime")
	private Date emailExpiryTime;

	@Column(name = "emailLink")
	private String emailLink;

	/**
	 * The default in columnDefinition only applies when the schema is generated from this mapping.
	 */
	@Column(name = "emailSentTime", nullable = false, columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
	private Date emailSentTime;
	
}
