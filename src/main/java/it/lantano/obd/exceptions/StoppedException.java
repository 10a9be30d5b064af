/*
 * Signals the STOPPED response, passing that text to ResponseException.
 */
package it.lantano.obd.exceptions;

public class StoppedException extends ResponseException {
	public StoppedException() {
		super("STOPPED");
	}
}
