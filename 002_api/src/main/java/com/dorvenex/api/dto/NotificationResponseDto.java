/*
 * Describes a notification in full: text, subject, category, status, its start, expiry, approval
 * and publish dates, and nullable Boolean flags for scheduling, approval, publishing, email and
 * HTML.
 */
package com.dorvenex.api.dto;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class NotificationResponseDto {

	private Long notificationKeyId;

	private String title;

	private String content;

	private String subject;

	private String category;

	private String status;

	private LocalDate startDate;

	private LocalDate expiryDate;

	private LocalDate approvedDate;

	private LocalDate publishedDate;

	private LocalDateTime createdOn;

	private Boolean scheduled;

	private Boolean isApproved;

	private Boolean isPublished;

	private Boolean isEmail;

	private Boolean enableHTML;

	private Boolean isOrg;

	private Boolean customer;

	/**
	 * These lists hold cities, states, organization types and ids, and store, role, staff and user
	 * ids; each may be null or empty.
	 */
	private List<String> city;

	private List<String> state;

	private List<Short> orgType;

	private List<Integer> orgId;

	private List<Integer> storeId;

	private List<Integer> roleId;

	private List<Long> staffId;

	private List<Integer> userId;
}
