/*
 * Combines a notification's title, content, category, expiry date and creator with a read-status
 * id and a read flag, which defaults to false as a primitive.
 */
package com.dorvenex.api.dto;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class NotificationDTO {

	private Long notificationReadStatusKeyId;

	private String title;

	private String content;

	private String category;

	private LocalDate expiryDate;

	private LocalDateTime createdOn;

	private String createdBy;

	private Long createdById;

	private boolean read;
}
