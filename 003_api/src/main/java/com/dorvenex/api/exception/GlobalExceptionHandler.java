/*
 * Turns exceptions thrown from Spring MVC controllers into an ErrorDetails body built from the
 * number 0 and the exception message, and logs each one at warn level. Every handler here answers
 * with HTTP 200, so clients must read the body rather than the status to detect a failure. Spring
 * picks the most specific matching handler: the not-found exception and the two mobile-number
 * exceptions reach their own methods, and anything else falls to the Exception handler.
 */
package com.dorvenex.api.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@RestControllerAdvice
public class GlobalExceptionHandler extends ResponseEntityExceptionHandler{
	
	private static final Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);

	
	/**
	 * This is the catch-all handler. An exception without a message puts null into the body.
	 */
	@ExceptionHandler(Exception.class)
	public ResponseEntity<?> globalExceptionHandling(Exception exception, WebRequest request) {
		ErrorDetails errorDetails = new ErrorDetails(Integer.valueOf(0),
				exception.getMessage());
		// The class and message are joined with no separator, so the log line reads like "class
		// ...ResourceNotFoundExceptionOrder not found".
		logger.warn("globalExceptionHandling Message:" + exception.getClass() + exception.getMessage());
		return new ResponseEntity<>(errorDetails, HttpStatus.OK);
	}

	/**
	 * Builds the same code-0 body that the other handlers build inline.
	 */
	private ErrorDetails createErrorDetails(String message, WebRequest request) {
		return new ErrorDetails(Integer.valueOf(0), message);
	}
	
	@ExceptionHandler(ResourceNotFoundException.class)
	public ResponseEntity<?> handleNotFoundExceptions(Exception exception, WebRequest request) {
		ErrorDetails errorDetails =createErrorDetails(exception.getMessage(), request);

			logger.warn("handleNotFoundExceptions Message:" + exception.getClass() + exception.getMessage());
			return new ResponseEntity<>(errorDetails, HttpStatus.OK);
		
	}

	
		  
		/**
		 * Handles MobileNumberAlreadyExistsException, and the log line uses the method's name as
		 * its prefix.
		 */
		@ExceptionHandler(MobileNumberAlreadyExistsException.class) 
		public ResponseEntity<?>
		EmailAlreadyExistsException(MobileNumberAlreadyExistsException exception,WebRequest request) { 
			ErrorDetails errorDetails = new
		ErrorDetails(Integer.valueOf(0), exception.getMessage());
	  
		        logger.warn("EmailAlreadyExistsException Message:" + exception.getClass() + exception.getMessage());
			    return new ResponseEntity<>(errorDetails, HttpStatus.OK); 
			    }
		 

	@ExceptionHandler(MobileNumberInvalidException.class) 
	public ResponseEntity<?>
	MobileNumberInvalidException(MobileNumberInvalidException exception,WebRequest request) { 
		ErrorDetails errorDetails = new
	ErrorDetails(Integer.valueOf(0), exception.getMessage());
  
	        logger.warn("MobileNumberInvalidException Message:" + exception.getClass() + exception.getMessage());
		    return new ResponseEntity<>(errorDetails, HttpStatus.OK); 
		    }
	
}
