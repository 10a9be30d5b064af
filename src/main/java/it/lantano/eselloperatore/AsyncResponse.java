/*
 * Callback contract: an implementer receives one string result through processFinish when an
 * asynchronous job ends.
 */
package it.lantano.eselloperatore;

public interface AsyncResponse {
    void processFinish(String output);
}
