/*
 * Signals the ? response, passing that single character to ResponseException.
 */
package it.lantano.obd.exceptions;

public class MisunderstoodCommandException extends ResponseException {
	public MisunderstoodCommandException() {
		super("?");
	}
}
