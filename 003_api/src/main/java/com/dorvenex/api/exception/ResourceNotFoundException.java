/*
 * Unchecked exception carrying an optional message, answered by handleNotFoundExceptions with HTTP
 * 200.
 */
package com.dorvenex.api.exception;

public class ResourceNotFoundException extends RuntimeException{

	public ResourceNotFoundException(String message) {
		super(message);
		
	}
	
	public ResourceNotFoundException() {
		
	}
}
