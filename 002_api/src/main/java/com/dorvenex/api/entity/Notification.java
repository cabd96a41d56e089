/*
 * Maps notification: the text and kind of a message, the organization and portal user behind it, a
 * start and expiry date, and flags for approval, publishing, email, HTML and the audiences it
 * targets. The class-level and field-level JsonIgnoreProperties keep Hibernate proxy internals out
 * of JSON when the notification or its creator is a lazy proxy.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * A notification with its content, audience kind, schedule and approval state.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "notification")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Notification {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "notification_id")
	private Long notificationKeyId;

	@Column(name = "title")
	private String title;

	// Declared as TEXT so the body is not held to the default varchar length.
	@Column(name = "content", columnDefinition = "TEXT")
	private String content;

	@Column(name = "subject")
	private String subject;

	@Column(name = "category")
	private String category;

	@Column(name = "status")
	private short status;

	@ManyToOne
	@JoinColumn(name = "org_id")
	private Organization organization;

	@ManyToOne
	@JoinColumn(name = "created_by")
	@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
	private PlatformUser createdBy;

	@Column(name = "created_on")
	private LocalDateTime createdOn;

	// LocalDate values carry no time of day, unlike createdOn.
	@Column(name = "start_date")
	private LocalDate startDate;

	@Column(name = "expiry_date")
	private LocalDate expiryDate;

	@Column(name = "scheduled")
	private Boolean scheduled;

	// Lombok names these accessors getIsApproved and setIsApproved, keeping the is prefix because
	// the type is Boolean.
	@Column(name = "is_approved")
	private Boolean isApproved;

	// A plain id, not a link to a PlatformUser row like createdBy.
	@Column(name = "approved_by")
	private Long approvedBy;

	@Column(name = "approved_date")
	private LocalDate approvedDate;

	@Column(name = "is_published")
	private Boolean isPublished;

	@Column(name = "published_date")
	private LocalDate publishedDate;

	@Column(name = "is_email")
	private Boolean isEmail;

	@Column(name = "enable_html")
	private Boolean enableHTML;

	@Column(name = "is_admin")
	private Boolean isAdmin;

	@Column(name = "is_org")
	private Boolean org;

	@Column(name = "is_customer")
	private Boolean customer;
}
