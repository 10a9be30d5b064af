/*
 * Signals the NO DATA response, passing that text to ResponseException.
 */
package it.lantano.obd.exceptions;

public class NoDataException extends ResponseException {
	public NoDataException() {
		super("NO DATA");
	}
}
