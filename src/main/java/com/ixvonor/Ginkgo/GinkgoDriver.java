/*
 * Connects to a Ginkgo USB adapter and hands one shared UsbDriver to a set of per-interface
 * Control objects, which callers reach through the public fields. The two Context constructors
 * also register a receiver for USB attach and detach broadcasts. That receiver keeps usbAttached
 * current and forwards each change to an optional DeviceConnectStateChanged callback. Each
 * constructor assigns the static USB_Driver before Init(), because Init passes that driver into
 * every Control object.
 */
package com.ixvonor.Ginkgo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

public class GinkgoDriver
{
    /**
     * Starts false and only the receiver changes it, so it stays false for an instance built with
     * the UsbManager constructor, which registers no receiver.
     */
    public boolean usbAttached = false;

    class UsbDeviceDetachedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On detach the flag is cleared before the callback runs, so a listener reading
            // usbAttached sees the same value it is passed.
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                usbAttached = false;
                if (deviceConnectStateChanged != null) {
                    deviceConnectStateChanged.stateChanged(usbAttached);
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // The device list is rescanned before the flag is set and the listener told, so a
                // listener that opens the device runs after the scan returns.
                USB_Driver.ScanDevices();
                usbAttached = true;
                if (deviceConnectStateChanged != null) {
                    deviceConnectStateChanged.stateChanged(usbAttached);
                }
            }
        }
    }

    // Device connect state changed callback
    public interface DeviceConnectStateChanged {
        public void stateChanged(boolean connectState);
    }

    /**
     * Left null unless the two-argument Context constructor sets it; the receiver checks for null
     * before each call.
     */
    DeviceConnectStateChanged deviceConnectStateChanged = null;

    /**
     * Static, so each new GinkgoDriver replaces the driver at class level, while Control objects
     * built earlier keep the driver they were given.
     */
    private static UsbDriver USB_Driver;

    public ControlADC ControlADC;
    public ControlCAN ControlCAN;
    public ControlCNT ControlCNT;
    public ControlDAC ControlDAC;
    public ControlGPIO ControlGPIO;
    public ControlI2C ControlI2C;
    public ControlPMBus ControlPMBus;
    public ControlSMBus ControlSMBus;
    public ControlPWM ControlPWM;
    public ControlSPI ControlSPI;
    public ControlUART ControlUART;
    public ControlDigRF ControlDigRF;
    public ErrorType ErrorType;

    public GinkgoDriver(Context context)
    {
        IntentFilter usbStateFilter = new IntentFilter();
        usbStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Highest priority, so ordered broadcasts for these actions reach this receiver ahead of
        // lower-priority ones.
        usbStateFilter.setPriority(Integer.MAX_VALUE);
        UsbDeviceDetachedBroadcastReceiver usbStateReceiver = new UsbDeviceDetachedBroadcastReceiver();
        context.registerReceiver(usbStateReceiver, usbStateFilter);

        synchronized (this) {
            // create connect object
            GinkgoDriver.USB_Driver = new UsbDriver(context);
            Init();
        }
    }

    public GinkgoDriver(Context context, DeviceConnectStateChanged callback)
    {
        IntentFilter usbStateFilter = new IntentFilter();
        usbStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbStateFilter.setPriority(Integer.MAX_VALUE);
        UsbDeviceDetachedBroadcastReceiver usbStateReceiver = new UsbDeviceDetachedBroadcastReceiver();
        context.registerReceiver(usbStateReceiver, usbStateFilter);

        // Set after the receiver is registered, so an event delivered before this line finds the
        // callback null and is not forwarded.
        deviceConnectStateChanged = callback;

        synchronized (this) {
            // create connect object
            GinkgoDriver.USB_Driver = new UsbDriver(context);
            Init();
        }
    }

    /**
     * No broadcast receiver is registered here, so usbAttached stays false and no callback fires;
     * permission requests go through the supplied intent.
     */
    public GinkgoDriver(UsbManager usbManager, PendingIntent usbPermissionIntent)
    {
        synchronized (this) {
            // create connect object
            USB_Driver = new UsbDriver(usbManager, usbPermissionIntent);
            Init();
        }
    }

    /**
     * Every Control object gets the same driver instance, so all of them talk through one
     * connection; a new ErrorType is also created each time.
     */
    private void Init()
    {
        ErrorType = new ErrorType();
        ControlADC = new ControlADC(USB_Driver);
        ControlCAN = new ControlCAN(USB_Driver);
        ControlCNT = new ControlCNT(USB_Driver);
        ControlDAC = new ControlDAC(USB_Driver);
        ControlGPIO = new ControlGPIO(USB_Driver);
        ControlI2C = new ControlI2C(USB_Driver);
        ControlPMBus = new ControlPMBus(USB_Driver);
        ControlSMBus = new ControlSMBus(USB_Driver);
        ControlPWM = new ControlPWM(USB_Driver);
        ControlSPI = new ControlSPI(USB_Driver);
        ControlUART = new ControlUART(USB_Driver);
        ControlDigRF = new ControlDigRF(USB_Driver);
    }
}
