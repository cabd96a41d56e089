/*
 * Extends Throwable directly, so it is checked and catch (Exception) blocks do not catch it.
 */
package com.dorvenex.api.exception;

public class UnauthorizedAccessException extends Throwable {

	public UnauthorizedAccessException(String unauthorizedToUpdateThisOrder) {
		super(unauthorizedToUpdateThisOrder);
	}

}
