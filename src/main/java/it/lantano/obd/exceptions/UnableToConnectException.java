/*
 * Signals the UNABLE TO CONNECT response, passing that text to ResponseException.
 */
package it.lantano.obd.exceptions;

public class UnableToConnectException extends ResponseException {
	public UnableToConnectException() {
		super("UNABLE TO CONNECT");
	}
}
