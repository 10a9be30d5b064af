/*
 * Passes the text 7F 0[0-9] 12 plus a true second argument to ResponseException.
 */
package it.lantano.obd.exceptions;

public class UnsupportedCommandException extends ResponseException {
	public UnsupportedCommandException() {
		super("7F 0[0-9] 12", true);
	}
}
