/*
 * Maps a support ticket with its category, priority, subject, long description, two status
 * columns, an assigned staff key, the organization and the creating user. Times use LocalDateTime,
 * which JPA maps directly without @Temporal. The ticketKeyId comes from a database identity
 * column.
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

import java.time.LocalDateTime;

/**
 * A support ticket raised by a platform user or by a mobile user of a store.
 */
@Entity
@Table(name = "ticket")
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Ticket {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ticketKeyId")
	private Integer ticketKeyId;

	@Column(name = "ticketNo")
	private String ticketNo;

	@Column(name = "ticketDate")
	private LocalDateTime ticketDate;

	@Column(name = "category")
	private String category;

	@Column(name = "priority")
	private String priority;

	@Column(name = "subject")
	private String subject;

	// The TEXT column definition lets the description exceed a default VARCHAR length;
	// columnDefinition is only used when the schema is generated.
	@Column(name = "description", columnDefinition = "TEXT")
	private String description;

	@Column(name = "status")
	private String status;

	// A second status string, kept separately from status.
	@Column(name = "dorvenexStatus")
	private String dorvenexStatus;

	// The staff key is a plain integer, not a relation, so nothing loads or checks the staff row.
	@Column(name = "assignedToStaffKeyId")
	private Integer assignedToStaffKeyId;

	@ManyToOne
	@JoinColumn(name = "organizationKeyId")
	private Organization organization;

	// createdBy is a plain integer, while createdByUser is a relation to User; the two can be set
	// independently.
	@Column(name = "createdBy")
	private Integer createdBy;

	@ManyToOne
	@JoinColumn(name = "createdByUserKeyId")
	private User createdByUser;

	@Column(name = "modifiedOn")
	private LocalDateTime modifiedOn;

	@Column(name = "modifiedBy")
	private Integer modifiedBy;
}
