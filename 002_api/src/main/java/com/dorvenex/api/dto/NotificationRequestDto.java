/*
 * Holds a notification's title, content, category and expiry date, a subset of NotificationDTO's
 * fields.
 */
package com.dorvenex.api.dto;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class NotificationRequestDto {

	private String title;

	private String content;

	private String category;

	private LocalDate expiryDate;
}
