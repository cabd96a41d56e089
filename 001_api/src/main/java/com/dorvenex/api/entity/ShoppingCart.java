/*
 * JPA entity for the shopping_cart table. It links a cart to a user and a store, and optionally to
 * a coupon and a payment transaction, and it keeps lifecycle and audit timestamps. The nested
 * Status enum converts between JSON numbers and cart states.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.Date;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "shopping_cart")
public class ShoppingCart {

	public enum Status {
		Closed(0), Open(1);

		private final int value;

		private Status(int value) {
			this.value = value;
		}

		/**
		 * Jackson writes a Status as its number (0 or 1), not as its constant name.
		 */
		@JsonValue
		public int getValue() {
			return value;
		}

		/**
		 * Matches the incoming text against each constant's number as a string. For example, "1"
		 * gives Open, while "2" or null matches nothing and throws IllegalArgumentException.
		 */
		@JsonCreator
		public static Status fromValue(String value) {
			for (Status status : values()) {
				if (String.valueOf(status.value).equals(value)) {
					return status;
				}
			}
			throw new IllegalArgumentException("Invalid Status value: " + value);
		}
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "cartKeyId")
	private Integer cartKeyId;

	@ManyToOne
	@JoinColumn(name = "userKeyId")
	private User user;

	@ManyToOne
	@JoinColumn(name = "storeKeyId")
	private OrganizationStore store;

	/**
	 * The columnDefinition defaults only shape generated DDL; they do not set this field in Java.
	 */
	@Column(name = "cartCreatedOn", columnDefinition = "datetime DEFAULT CURRENT_TIMESTAMP")
	private Date cartCreatedOn;

	@Column(name = "cartValidTill", columnDefinition = "datetime DEFAULT NULL")
	private Date cartValidTill;

	@Column(name = "cartCompletedOn", columnDefinition = "datetime DEFAULT NULL")
	private Date cartCompletedOn;

	/**
	 * Stored as a plain short, and nothing in this class converts it to or from Status.
	 */
	@Column(name = "status")
	private short status;

	@ManyToOne
	@JoinColumn(name = "couponKeyId")
	private OrganizationStoreCoupons coupons;

	@Column(name = "couponAmount")
	private BigDecimal couponAmount;

	@Column(name = "createdOn", columnDefinition = "datetime DEFAULT CURRENT_TIMESTAMP")
	private Date createdOn;

	@Column(name = "createdBy")
	private Integer createdBy;

	@Column(name = "modifiedOn")
	private Date modifiedOn;

	@Column(name = "modifiedBy")
	private Integer modifiedBy;

	@Column(name = "deletedOn")
	private Date deletedOn;

	@Column(name = "deletedBy")
	private Integer deletedBy;

	/**
	 * Loaded lazily and joined on the transaction's transaction_id column.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "transaction_id", referencedColumnName = "transaction_id")
	private PaymentTransaction paymentTransaction;
}
