/*
 * Unchecked exception carrying an optional message; GlobalExceptionHandler returns it as a code-0
 * body with HTTP 200.
 */
package com.dorvenex.api.exception;

public class MobileNumberAlreadyExistsException  extends RuntimeException{

	public MobileNumberAlreadyExistsException(String message) {
		super(message);	}

	public MobileNumberAlreadyExistsException() {
		
	}
	
}
