/*
 * Unchecked exception carrying only a message, so it can be thrown without a throws clause.
 */
package com.dorvenex.api.exception;

public class UnauthorizedException extends RuntimeException {

	public UnauthorizedException(String message) {
		super(message);
	}
}
