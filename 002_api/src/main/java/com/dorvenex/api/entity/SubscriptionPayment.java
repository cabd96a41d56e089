/*
 * Maps one row of subscription_payments: a payment of an amount in a given Currency against an
 * OrganizationSubscription. Lombok generates the accessors and both constructors.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.Date;

@Entity
@Table(name = "subscription_payments")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SubscriptionPayment {
	/**
	 * A primitive int whose value comes from the database identity column on insert. It stays 0
	 * until the row is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "paymentKeyId")
	private int paymentKeyId;

	@Column(name = "paymentDate")
	private Date paymentDate;

	@Column(name = "paymentMode")
	private String paymentMode;

	/**
	 * Many payments can point at one subscription. This column is not declared non-null, so a
	 * payment may lack one.
	 */
	@ManyToOne
	@JoinColumn(name = "organizationSubscriptionKeyId")
	private OrganizationSubscription organizationSubscription;

	@ManyToOne
	@JoinColumn(name = "currencyKeyID")
	private Currency currency;

	@Column(name = "amount")
	private BigDecimal amount;

	@Column(name = "paymentTxnId")
	private String paymentTxnId;

}
