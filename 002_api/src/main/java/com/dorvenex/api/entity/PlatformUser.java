/*
 * Maps platform_users: profile, credentials, email and OTP verification state, audit columns, and
 * eager links to one organization, to roles through platform_user_roles and to stores through
 * platform_user_stores. Because all three links are eager, loading a user also loads its
 * organization, roles and assigned stores.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A web portal user: platform staff or merchant staff, signed in by email and password. */
@Entity
@Table(name = "platform_users")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PlatformUser {
	/**
	 * Lombok names the accessors getPUserKeyId and setPUserKeyId, and bean tools derive the
	 * property name from those.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "pUserKeyId")
	private Long pUserKeyId;

	@Column(name = "firstName")
	private String firstName;

	@Column(name = "lastName")
	private String lastName;

	@Column(name = "email")
	private String email;

	@Column(name = "username")
	private String username;

	@Column(name = "password")
	private String password;

	@Column(name = "mobileNumber")
	private String mobileNumber;

	@Column(name = "imageURL")
	private String imageURL;

	@Column(name = "userType")
	private String userType;

	/**
	 * Primitive booleans here default to false on a new user and cannot be null.
	 */
	@Column(name = "admin")
	private boolean admin;

	@Column(name = "emailVerified")
	private boolean emailVerified;

	@Column(name = "emailVerifiedTime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date emailVerifiedTime;

	@Column(name = "setDefaultProfile")
	private boolean setDefaultProfile;

	@Column(name = "deleted")
	private boolean deleted;

	@Column(name = "otp")
	private String otp;

	/**
	 * A java.time value, so it needs no Temporal annotation, unlike the Date columns.
	 */
	@Column(name = "otpGeneratedTime")
	private LocalDateTime otpGeneratedTime;

	@Column(name = "otpVerified")
	private boolean otpVerified;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "organizationKeyId")
	private Organization organization;

	/**
	 * Starts as an empty list in a user built with the no-arg constructor; the all-args
	 * constructor overwrites it with its argument, which may be null.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "platform_user_roles",
			joinColumns = @JoinColumn(name = "pUserKeyId"),
			inverseJoinColumns = @JoinColumn(name = "pRoleKeyId"))
	private List<PlatformRole> roles = new ArrayList<>();

	/**
	 * Has no initializer, so it is null on a new user until set or loaded.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "platform_user_stores",
			joinColumns = @JoinColumn(name = "pUserKeyId"),
			inverseJoinColumns = @JoinColumn(name = "storeKeyId"))
	private List<OrganizationStore> organizationStore;

	@Column(name = "createdOn")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdOn;

	/**
	 * Audit ids are Long here, matching pUserKeyId.
	 */
	@Column(name = "createdBy")
	private Long createdBy;

	@Column(name = "modifiedOn")
	@Temporal(TemporalType.TIMESTAMP)
	private Date modifiedOn;

	@Column(name = "modifiedBy")
	private Long modifiedBy;

	@Column(name = "deletedOn")
	@Temporal(TemporalType.TIMESTAMP)
	private Date deletedOn;

	@Column(name = "deletedBy")
	private Long deletedBy;
}
