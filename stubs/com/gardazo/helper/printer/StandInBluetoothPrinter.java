package com.gardazo.helper.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an MP5801 Bluetooth printer; a device, not rebuilt. It is made with the devices in
 * its range, which scan() lists; it connects to one of them only. It keeps what is printed and its
 * alignment; while its paper is out what is written stays in its buffer, and a full buffer
 * answers XOFF (0x13) to the status request.
 */
public class StandInBluetoothPrinter implements PrinterClass {
    public static final int BUFFER_SIZE = 4096;
    /** getState() of a printer that is connected and ready */
    private static final int STATE_CONNECTED = 3;
    private static final byte XOFF = 0x13;
    private static final byte NO_PAPER = 12;

    private final List<Device> inRange;
    private final List<Device> found = new ArrayList<>();
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final List<String> lines = new ArrayList<>();
    private boolean open;
    private int state;
    private boolean paperOut;
    private Alignment alignment = Alignment.ALIGN_LEFT;

    public StandInBluetoothPrinter(List<Device> inRange) {
        this.inRange = inRange;
    }

    public void setPaperOut(boolean paperOut) {
        this.paperOut = paperOut;
        if (!paperOut) {
            printed.write(buffer.toByteArray(), 0, buffer.size());
            buffer.reset();
        }
    }

    /** the bytes the printer has printed */
    public byte[] getPrinted() {
        return printed.toByteArray();
    }

    /** the text and images it has printed */
    public List<String> getLines() {
        return lines;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void open(Context context) {
        open = true;
    }

    @Override
    public boolean IsOpen() {
        return open;
    }

    @Override
    public void scan() {
        found.clear();
        found.addAll(inRange);
    }

    @Override
    public void stopScan() {
    }

    @Override
    public List<Device> getDeviceList() {
        return found;
    }

    @Override
    public boolean synConnect(String address, int port) {
        connect(address);
        return state == STATE_CONNECTED;
    }

    @Override
    public void connect(String address) {
        state = 0;
        for (Device device : inRange) {
            if (open && device.deviceAddress.equals(address)) {
                state = STATE_CONNECTED;
            }
        }
    }

    @Override
    public boolean close(Context context) {
        open = false;
        state = 0;
        return true;
    }

    @Override
    public void printText(String text) {
        if (!paperOut) {
            lines.add(text);
        }
    }

    @Override
    public void isEnableBarCode(boolean enable) {
    }

    @Override
    public void setBarcodeHeigh(int height) {
    }

    @Override
    public void setHRILocation(PrintLocation location) {
    }

    @Override
    public void write(byte[] data) {
        (paperOut ? buffer : printed).write(data, 0, data.length);
    }

    @Override
    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    @Override
    public void moveNextBlackLocation() {
    }

    @Override
    public void printImage(Bitmap bitmap) {
        if (!paperOut) {
            lines.add("image " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    @Override
    public byte[] getPrinterStatusForLong() {
        return new byte[] { buffer.size() >= BUFFER_SIZE ? XOFF : 0, 0, paperOut ? NO_PAPER : 0 };
    }
}
