/*
 * Maps an app customer with contact details, a customer id string, status and audit columns. The
 * nested UserStatus class holds the status codes.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

/** A customer of the mobile app, signed in by mobile number and OTP. */
@Entity
@Table(name = "users")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class User {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "userKeyId")
	private Integer userKeyId;

	@Column(name = "mobileNumber")
	private String mobileNumber;

	@Column(name = "displayName")
	private String displayName;

	@Column(name = "emailId")
	private String emailId;

	@Column(name = "imageURL")
	private String imageURL;

	/**
	 * A plain string column; the mapping declares no uniqueness for it.
	 */
	@Column(name = "cusUniqueId")
	private String cusUniqueId;

	/**
	 * Holds one of the UserStatus codes.
	 */
	@Column(name = "status")
	private Short status;

	@Column(name = "createdOn")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdOn;

	@Column(name = "modifiedOn")
	@Temporal(TemporalType.TIMESTAMP)
	private Date modifiedOn;

	@Column(name = "modifiedBy")
	private Integer modifiedBy;

	@Column(name = "deletedOn")
	@Temporal(TemporalType.TIMESTAMP)
	private Date deletedOn;

	@Column(name = "deletedBy")
	private Integer deletedBy;

	/** Status codes; -1 (INACTIVE) is what the portal's user lists leave out, 20 is blocked. */
	public static final class UserStatus {
		/**
		 * The constants are short to match the Short status field; comparing status == ACTIVE
		 * unboxes status and throws NullPointerException when it is null.
		 */
		public static final short ACTIVE = 1;
		public static final short INACTIVE = -1;
		public static final short BLOCKED = 20;

		/**
		 * The private constructor stops the constants holder from being instantiated.
		 */
		private UserStatus() {
		}
	}
}
