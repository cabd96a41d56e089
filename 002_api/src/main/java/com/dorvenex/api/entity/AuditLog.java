/*
 * Maps one row of audit_log; the database assigns auditId on insert, so it is null until the
 * entity is saved.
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

import java.time.LocalDateTime;

/** One audit entry: who did what to which entity, from where and when. */
@Entity
@Table(name = "audit_log")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuditLog {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "auditId")
	private Long auditId;

	@Column(name = "action")
	private String action;

	@Column(name = "entityName")
	private String entityName;

	@Column(name = "entityId")
	private Long entityId;

	@Column(name = "performedBy")
	private String performedBy;

	/**
	 * With schema generation this becomes a 1000-character column, so longer details text does not
	 * fit.
	 */
	@Column(name = "details", length = 1000)
	private String details;

	@Column(name = "ipAddress")
	private String ipAddress;

	/**
	 * A java.time type, so it maps without a Temporal annotation and keeps both date and time of
	 * day.
	 */
	@Column(name = "timestamp")
	private LocalDateTime timestamp;
}
