package com.gardazo.helper.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

/**
 * Replacement for the Bluetooth printer helper library's printer interface, with only what the
 * SDK calls. The app hands its printer in as one of these.
 */
public interface PrinterClass {
    enum PrintLocation {
        PRINT_BELOW
    }

    enum Alignment {
        ALIGN_LEFT, ALIGN_MIDDLE, ALIGN_RIGHT
    }

    int getState();

    void open(Context context);

    boolean IsOpen();

    void scan();

    void stopScan();

    List<Device> getDeviceList();

    boolean synConnect(String address, int port);

    void connect(String address);

    boolean close(Context context);

    void printText(String text);

    void isEnableBarCode(boolean enable);

    void setBarcodeHeigh(int height);

    void setHRILocation(PrintLocation location);

    void write(byte[] data);

    void setAlignment(Alignment alignment);

    void moveNextBlackLocation();

    void printImage(Bitmap bitmap);

    byte[] getPrinterStatusForLong();
}
