/*
 * Unchecked exception that carries only a message, so callers do not have to declare it.
 */
package com.dorvenex.api.exception;

public class CustomException extends RuntimeException {
    public CustomException(String message) {
        super(message);
    }
}
