/*
 * Pairs an Integer status, which may be null, with a message; Lombok generates accessors and
 * constructors.
 */
package com.dorvenex.api.exception;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ErrorDetails {
	private Integer status;
	private String message;
}
