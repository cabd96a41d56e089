/*
 * Holds the read state of one notification for one recipient: the notification, staff user,
 * organization, store or mobile customer it concerns, plus expiry and read dates. Most links load
 * lazily, while the organization uses the JPA default eager fetch.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "notification_read_status")
public class NotificationReadStatus {
	/**
	 * primary key of table
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "notification_read_status_id")
	private Long notificationReadStatusKeyId;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "notification_id", referencedColumnName = "notification_id")
	@JsonBackReference
	private Notification notification;

	@Temporal(TemporalType.DATE)
	@Column(name = "expiry_date")
	private LocalDate expiryDate;

	/**
	 * Joins staff_id to the pUserKeyId column rather than the user's primary key, and hides the
	 * user's notificationReadStatus back link from JSON.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "staff_id", referencedColumnName = "pUserKeyId")
	@JsonIgnoreProperties(value = { "handler", "hibernateLazyInitializer", "notificationReadStatus"})
	private PlatformUser user;

	@Temporal(TemporalType.DATE)
	@Column(name = "read_on")
	private LocalDate readOn;
	
	/**
	 * As a primitive this defaults to false; Lombok names its accessors isRead() and setRead().
	 */
	@Column(name = "is_read")	
	private boolean isRead;
	
	/**
	 * With no fetch type given, a many-to-one is fetched eagerly.
	 */
	@ManyToOne
	@JoinColumn(name = "org_id")
	private Organization organization;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "store_id")
	private OrganizationStore store;
	
	/**
	 * These wrapper flags may be null, meaning unset, unlike isRead.
	 */
	@Column(name = "is_customer")
	private Boolean customer;
	
	@Column(name = "is_org")
	private Boolean org;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "customer_id")
	private User mobileUser;
}
