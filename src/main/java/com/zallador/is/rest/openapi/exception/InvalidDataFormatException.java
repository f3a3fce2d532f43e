package com.zallador.is.rest.openapi.exception;

/**
 * A value that does not fit the type of its field.
 */
public class InvalidDataFormatException extends RuntimeException {

	public InvalidDataFormatException(String message) {
		super(message);
	}
}
