package com.gardazo.spdaemon;

import android.os.RemoteException;

import com.gardazo.sp.ISPListener;
import com.gardazo.sp.ISPManager;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the serial-port daemon (com.gardazo.spdaemon) with an MP600 printer on its port; a
 * device, not rebuilt. It grants the port to one package at a time (userType 6 takes it from
 * another, whose listener hears onStatus(6)), takes what is written and, on flush, reads the frame
 * by its length field, leaving the 0xFF padding, checks its XOR and answers the holder's listener
 * with an ID 0x24 frame computed from the request and its own state, in the layout of
 * com.gardazo.print.mp600.Mp600Printer. An unknown request or a bad XOR gets ID 0x35.
 */
public class StandInSPManager extends ISPManager.Stub {
    private static final int GRANTED = 0;
    private static final int TAKEN_OVER = 4;
    private static final int REFUSED = 1;

    private String holder = "";
    private ISPListener holderListener;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    private int density = 1;
    private int speed = 1;
    private int temperature = 35;
    private int voltage = 7400;
    private boolean paperOut;
    private int rowsPrinted;

    public void setPaperOut(boolean paperOut) {
        this.paperOut = paperOut;
    }

    public int getRowsPrinted() {
        return rowsPrinted;
    }

    @Override
    public synchronized int start(int userType, String packageName, ISPListener listener) throws RemoteException {
        if (holder.isEmpty() || holder.equals(packageName)) {
            holder = packageName;
            holderListener = listener;
            return GRANTED;
        }
        if (userType != 6) {
            return REFUSED;
        }
        ISPListener previous = holderListener;
        holder = packageName;
        holderListener = listener;
        previous.onStatus(userType);
        return TAKEN_OVER;
    }

    @Override
    public synchronized void finish(int userType, String packageName) {
        if (holder.equals(packageName)) {
            holder = "";
            holderListener = null;
        }
    }

    @Override
    public synchronized String getCurrentUsedPackageName() {
        return holder;
    }

    @Override
    public synchronized void write(byte[] data, int offset, int length) {
        written.write(data, offset, length);
    }

    @Override
    public synchronized void writeArray(byte[] data) {
        written.write(data, 0, data.length);
    }

    @Override
    public synchronized void flush() throws RemoteException {
        byte[] bytes = written.toByteArray();
        written.reset();
        if (holderListener != null && bytes.length > 3) {
            holderListener.read(answer(bytes));
        }
    }

    /**
     * Frame: 0x4D, length - 4 (2), ID, code, sub code, timeout, data length (2), data, XOR.
     */
    private byte[] answer(byte[] bytes) {
        int length = ((bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF)) + 4;
        if (bytes[0] != 0x4D || length > bytes.length || xor(bytes, length - 1) != bytes[length - 1]) {
            return frame(0x35, 0, 0, new byte[0]);
        }
        int code = bytes[4];
        int sub = bytes[5];
        byte[] data = new byte[(bytes[7] & 0xFF) << 8 | (bytes[8] & 0xFF)];
        System.arraycopy(bytes, 9, data, 0, data.length);
        if (code == 0x50 && sub == 0x01 && data.length >= 4) {
            int rowBytes = ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) / 8;
            int rows = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
            if (!paperOut && rowBytes * rows == data.length - 4) {
                rowsPrinted += rows;
            }
            return frame(0x24, code, sub, status());
        } else if (code == 0x50 && sub == 0x02) {
            return frame(0x24, code, sub, status());
        } else if (code == 0x50 && sub == 0x03 && data.length == 12) {
            if (data[0] == 2) {
                density = data[1] & 0xFF;
            }
            if (data[2] == 2) {
                speed = data[3] & 0xFF;
            }
            byte[] values = { data[0], (byte) density, data[2], (byte) speed, data[4], (byte) (temperature >> 8),
                    (byte) temperature, data[7], (byte) (voltage >> 8), (byte) voltage, data[10],
                    (byte) (paperOut ? 1 : 0) };
            return frame(0x24, code, sub, values);
        }
        return frame(0x35, code, sub, new byte[0]);
    }

    private byte[] status() {
        return new byte[] { (byte) (paperOut ? 1 : 0), (byte) (rowsPrinted >> 8), (byte) rowsPrinted };
    }

    private static byte[] frame(int id, int code, int sub, byte[] data) {
        byte[] frame = new byte[10 + data.length];
        frame[0] = 0x4D;
        frame[1] = (byte) ((frame.length - 4) >> 8);
        frame[2] = (byte) (frame.length - 4);
        frame[3] = (byte) id;
        frame[4] = (byte) code;
        frame[5] = (byte) sub;
        frame[6] = 5;
        frame[7] = (byte) (data.length >> 8);
        frame[8] = (byte) data.length;
        System.arraycopy(data, 0, frame, 9, data.length);
        frame[frame.length - 1] = xor(frame, frame.length - 1);
        return frame;
    }

    private static byte xor(byte[] bytes, int count) {
        byte check = 0;
        for (int i = 0; i < count; i++) {
            check ^= bytes[i];
        }
        return check;
    }
}
