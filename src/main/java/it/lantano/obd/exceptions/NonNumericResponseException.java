/*
 * Unchecked exception whose message puts a fixed reading-error label before the given text.
 */
package it.lantano.obd.exceptions;

@SuppressWarnings("serial")
public class NonNumericResponseException extends RuntimeException {
	public NonNumericResponseException(String message) {
		super("Error reading response: " + message);
	}
}
