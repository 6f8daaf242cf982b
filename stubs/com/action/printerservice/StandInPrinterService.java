/*
 * Records each added item in the buffer as one text entry and keeps a running height in dots: 24
 * for a text line, table row or feed, the height for a 1D barcode or bitmap, and the width for a
 * 2D barcode. print() reports start and then finish with the entry count, adds the height to the
 * printed total and clears the buffer. send() counts newline bytes instead and leaves the buffer
 * alone. While paperOut is set, both report NO_PAPER, and the buffer is kept.
 */
package com.action.printerservice;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the D30's printer service (com.action.printerservice); a device's service, not
 * rebuilt. It keeps in its buffer what is added, one entry a printed line, takes the style and
 * parameters, and on print reports the lines it printed from its buffer, or NO_PAPER while its
 * paper is out.
 */
public class StandInPrinterService extends IActionPrinterService.Stub {
    /** dots a line of text or a line feed takes */
    private static final int LINE_HEIGHT = 24;

    private final List<String> buffer = new ArrayList<>();
    private int bufferHeight;
    private long printedHeight;
    private boolean paperOut;
    private final Map<Integer, Integer> styles = new HashMap<>();
    private final Map<Integer, Integer> parameters = new HashMap<>();

    public void setPaperOut(boolean paperOut) {
        this.paperOut = paperOut;
    }

    public synchronized List<String> getBuffer() {
        return new ArrayList<>(buffer);
    }

    public Integer getStyle(int key) {
        return styles.get(key);
    }

    public Integer getParameter(int parameter) {
        return parameters.get(parameter);
    }

    private void add(String line, int height) {
        buffer.add(line);
        bufferHeight += height;
    }

    @Override
    public synchronized void addText(String text) {
        for (String line : text.split("\n")) {
            add("text " + line, LINE_HEIGHT);
        }
    }

    @Override
    public synchronized void add1DBarcode(String content, String format, int width, int height) {
        add("barcode " + format + " " + width + "x" + height + " " + content, height);
    }

    @Override
    public synchronized void add2DBarcode(String content, String format, int width, String ecc) {
        add("2d " + format + " " + width + " " + ecc + " " + content, width);
    }

    @Override
    public synchronized void addBitmap(Bitmap bitmap, int threshold) {
        add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + threshold, bitmap.getHeight());
    }

    @Override
    public synchronized void addTableRow(String[] texts, int[] weights, int[] aligns) {
        add("row " + Arrays.toString(texts) + " " + Arrays.toString(weights) + " " + Arrays.toString(aligns),
                LINE_HEIGHT);
    }

    @Override
    public synchronized void setPrintStyle(int key, int value) {
        styles.put(key, value);
    }

    @Override
    public synchronized void clearBuffer() {
        buffer.clear();
        bufferHeight = 0;
    }

    @Override
    public synchronized void send(byte[] cmd, IPrinterCallback listener) throws RemoteException {
        int lines = 0;
        for (byte b : cmd) {
            if (b == '\n') {
                lines++;
            }
        }
        report(listener, lines, lines * LINE_HEIGHT);
    }

    @Override
    public synchronized void lineFeed(int line) {
        for (int i = 0; i < line; i++) {
            add("feed", LINE_HEIGHT);
        }
    }

    @Override
    public synchronized void setParameter(int parameter, int value) {
        parameters.put(parameter, value);
    }

    @Override
    public synchronized long getPrintedHeight() {
        return printedHeight;
    }

    @Override
    public int getPrinterPaperWidth() {
        return 384;
    }

    @Override
    public String getPrinterServiceVersion() {
        return "stand-in 1.0";
    }

    @Override
    public synchronized void print(IPrinterCallback listener) throws RemoteException {
        if (report(listener, buffer.size(), bufferHeight)) {
            clearBuffer();
        }
    }

    private boolean report(IPrinterCallback listener, int lines, int height) throws RemoteException {
        if (paperOut) {
            listener.onError(ErrorCode.NO_PAPER, ErrorCode.valueOfString(ErrorCode.NO_PAPER));
            return false;
        }
        listener.onPrintStart();
        printedHeight += height;
        listener.onPrintFinish(lines);
        return true;
    }
}
