/*
 * Stand-in for the Ginkgo adapter's CAN channel (see UsbDriver). Its bus is a queue: the run puts
 * in the frames the app is to receive (BUS), and every frame the app sends is kept (SENT). It
 * computes no answers.
 */
package com.ixvonor.Ginkgo;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class ControlCAN extends Control {
    public static class Frame {
        public final int id;
        public final byte[] data;

        public Frame(int id, byte[] data) {
            this.id = id;
            this.data = data;
        }
    }

    public static final Queue<Frame> BUS = new ConcurrentLinkedQueue<Frame>();
    public static final List<Frame> SENT = new CopyOnWriteArrayList<Frame>();

    private boolean open = false;
    private int bitrate = 0;

    public ControlCAN(UsbDriver driver) {
        super(driver);
    }

    public int open() {
        open = driver.ScanDevices() > 0;
        return open ? ErrorType.SUCCESS : ErrorType.DEVICE_NOT_FOUND;
    }

    /** Starts the channel at the given kbit/s. */
    public int start(int kbps) {
        if (!open) return ErrorType.DEVICE_NOT_OPEN;
        bitrate = kbps;
        return ErrorType.SUCCESS;
    }

    public int send(Frame frame) {
        if (bitrate == 0) return ErrorType.DEVICE_NOT_OPEN;
        SENT.add(frame);
        return ErrorType.SUCCESS;
    }

    /** The next frame on the bus, or null when there is none. */
    public Frame receive() {
        return bitrate == 0 ? null : BUS.poll();
    }

    public void close() {
        open = false;
        bitrate = 0;
    }
}
