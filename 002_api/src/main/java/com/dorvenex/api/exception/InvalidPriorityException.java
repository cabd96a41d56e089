/*
 * Extends IllegalArgumentException, so any handler that catches that type also catches this one.
 */
package com.dorvenex.api.exception;

public class InvalidPriorityException extends IllegalArgumentException {
    public InvalidPriorityException(String message) {
        super(message);
    }
}
