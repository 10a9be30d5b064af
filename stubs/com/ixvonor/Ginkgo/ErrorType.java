/*
 * Stand-in for the Ginkgo driver's error codes (see UsbDriver).
 */
package com.ixvonor.Ginkgo;

public class ErrorType {
    public static final int SUCCESS = 0;
    public static final int DEVICE_NOT_FOUND = -1;
    public static final int DEVICE_NOT_OPEN = -2;
}
