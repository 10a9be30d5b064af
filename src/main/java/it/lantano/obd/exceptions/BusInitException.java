/*
 * Signals the BUS INIT... ERROR response, passing that text to ResponseException.
 */
package it.lantano.obd.exceptions;

public class BusInitException extends ResponseException {
	public BusInitException() {
		super("BUS INIT... ERROR");
	}
}
