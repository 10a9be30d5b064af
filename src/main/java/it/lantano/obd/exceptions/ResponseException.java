/*
 * An unchecked exception that carries a message; both constructors hand the message to
 * RuntimeException.
 */
package it.lantano.obd.exceptions;

@SuppressWarnings("serial")
public class ResponseException extends RuntimeException {
	public ResponseException(String message) {
		super(message);
	}

	public ResponseException(String message, boolean matchRegex) {
		super(message);
	}
}
