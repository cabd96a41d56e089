/*
 * Unchecked exception carrying an optional message, mapped by GlobalExceptionHandler to a code-0
 * body with HTTP 200.
 */
package com.dorvenex.api.exception;

public class MobileNumberInvalidException extends RuntimeException {
	public MobileNumberInvalidException(String message) {
		super(message);
	}

	public MobileNumberInvalidException() {
	}
}
