/*
 * Signals the generic ERROR response, passing that text to ResponseException.
 */
package it.lantano.obd.exceptions;

public class UnknownErrorException extends ResponseException {
	public UnknownErrorException() {
		super("ERROR");
	}
}
