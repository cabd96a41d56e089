/*
 * Unchecked exception with two constructors, one taking a message and one without a message for
 * bare throws.
 */
package com.dorvenex.api.exception;

public class EmailAlreadyExistsException extends RuntimeException{

    public EmailAlreadyExistsException(String message) {
        super(message);
    }

    public EmailAlreadyExistsException(){}
}
