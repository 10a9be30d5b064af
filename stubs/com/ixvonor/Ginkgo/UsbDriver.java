/*
 * Stand-in for the Ginkgo USB-CAN adapter's USB driver: the adapter is a device and is not rebuilt.
 * Whether an adapter is plugged in is the run's to say, through ATTACHED.
 */
package com.ixvonor.Ginkgo;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbManager;

public class UsbDriver {
    /** Adapters plugged in, as the run sets them. */
    public static int ATTACHED = 0;

    public UsbDriver(Context context) {
        ScanDevices();
    }

    public UsbDriver(UsbManager usbManager, PendingIntent usbPermissionIntent) {
        ScanDevices();
    }

    /** Returns how many adapters are plugged in now. */
    public int ScanDevices() {
        return ATTACHED;
    }
}
