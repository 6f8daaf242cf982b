/*
 * Bridges the print engine to a serial port owned by a remote service (the ISPManager bound from
 * the spdaemon package), using one process-wide instance. getInstance(context) or setContext binds
 * the service asynchronously. open() waits for the binder, asks the service to start a session and
 * records OPENED, BUSY or CLOSED in the static serviceState. write() clears the receive buffer and
 * sends bytes, while the ISPListener callback appends incoming chunks to readBuf and readLength;
 * read() polls those in update, flash-read or normal mode to cut out a response. close() ends the
 * session, and releaseResources also unbinds.
 */
package com.gardazo.print;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.gardazo.print.util.DeviceModelUtils;
import com.gardazo.sp.ISPListener;
import com.gardazo.sp.ISPManager;

import java.util.Arrays;
import java.util.List;

/**
 * VposServiceUart:
 * Class for managing Vpos service UART communication with the printer.
 */
public class VPosServiceUart extends VposPrint {

    /**
     * POS_TYPE:
     * A private enum to define the connection types (UART or UART Service).
     */
    private enum POS_TYPE {
        UART, UART_SERVICE;
    }

    /**
     * UartServiceState:
     * Enum to define the various states of the UART Service, such as opening, open, closing, closed, or busy.
     */
    public enum UartServiceState {
        /**
         * open() treats OPENING and OPENED alike and returns at once; BUSY means the service
         * reports another package as the current user of the port.
         */
        OPENING, OPENED, CLOSING, CLOSED, BUSY,
    }

    private Context context;
    /**
     * connect and setBluetoothAddress overwrite this path, and getDeviceName and
     * getBluetoothAddress return it.
     */
    private String devicePath = "/dev/ttyS1";
    /**
     * Static and volatile because open, close, the service connection callbacks and the listener's
     * onStatus all write it, possibly from different threads.
     */
    private static volatile UartServiceState serviceState = UartServiceState.CLOSED;
    private POS_TYPE posType;
    private ISPManager ispManager;
    /**
     * Counts empty polls in readFlashResponse; the check first passes at 5000 and the counter is
     * then reset, so the progress log appears once every 5000 polls.
     */
    private int flashReadCounter;
    /**
     * Written by checkResponse and again by the listener on every chunk while expectedResponse is
     * non-empty.
     */
    private boolean responseMatched = false;
    private static VPosServiceUart instance;
    /**
     * 4 for a normal session and 6 when forceOpenUart is set; open and close must pass the same
     * value to start and finish.
     */
    private int userType;
    private String packageName;// The call Service packageName (your package name)
    private String usedPackageName;// The name of the caller who currently occupies the serial port
    /**
     * Hex text compared, after upper-casing, with the hex of the bytes received so far.
     */
    private String expectedResponse;
    /**
     * Receive buffer: the listener appends from offset 0 up to readLength, and a chunk that would
     * run past 2048 bytes is dropped.
     */
    private byte[] readBuf = new byte[2048];
    /**
     * Volatile because the listener callback writes it while the read loops poll it.
     */
    private volatile int readLength = 0;
    private int readOffset = 0;
    /**
     * Set by isForFlashRead; read() uses flash-read parsing while it is true and update mode is
     * off.
     */
    boolean flashReadMode = false;
    /**
     * True only after write() has flushed without an exception; the read paths return an empty
     * array while it is false (and, for flash and normal reads, while not receiving).
     */
    private boolean writing = false;
    /**
     * Set by write() and by readNormalResponse when a second packet follows; read() clears it, and
     * resetReadBuffer keeps trailing bytes only while it is false.
     */
    private boolean readSkip = false;
    /**
     * When true, sessions are started and finished with user type 6 instead of 4.
     */
    private boolean forceOpenUart;

    /**
     * VPosServiceUart:
     * Private constructor for singleton pattern.
     */
    private VPosServiceUart() {

    }

    /**
     * getInstance:
     * Returns the singleton instance of the VPosServiceUart, initializing it with the provided context if necessary.
     * @param context The context of the application used for interacting with system services.
     */
    static VPosServiceUart getInstance(Context context) {
        // Makes sure the instance exists before its fields are assigned.
        getInstance();
        // Rechecked on every call, which scans every installed package.
        boolean isInstalledSpdaemon = isPackageInstalled(context, "com.gardazo.spdaemon");
        instance.context = context;
        // Binds again whenever no manager is connected yet or the daemon is not found as a
        // running, non-updated system package.
        if (instance.ispManager == null || !isInstalledSpdaemon) {
            instance.bindUartService();
        }
        return instance;
    }

    /**
     * The singleton without a context: it binds the daemon once setContext hands one in.
     */
    static VPosServiceUart getInstance() {
        // The second null check under the class lock stops two threads from each building an
        // instance.
        if (instance == null) {
            synchronized (VPosServiceUart.class) {
                if (instance == null) {
                    instance = new VPosServiceUart();
                }
            }
        }
        return instance;
    }

    @Override
    protected boolean setContext(Context context) {
        // Binding goes through getInstance(context) before the parent class stores the context.
        getInstance(context);
        return super.setContext(context);
    }

    /**
     * isPackageInstalled:
     * Checks if a specified package is installed on the device as a non-updated, non-stopped system package.
     * @param context The application context.
     * @param packageName The package name to check.
     * @return True if the package is installed, otherwise false.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);// get all packages
        boolean isInstalled = false;
        for (PackageInfo packageInfo : packageInfoList) {
            boolean isSystemPackage = ((packageInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == android.content.pm.ApplicationInfo.FLAG_SYSTEM);
            boolean isUpdatedSystemPackage = ((packageInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
            boolean isStopped = ((packageInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_STOPPED) != 0);
            // A match needs the system flag, no updated-system flag, no stopped flag and the exact
            // package name; the loop stops at the first match.
            if (isSystemPackage && !isUpdatedSystemPackage && !isStopped && packageInfo.packageName.equals(packageName)) {
                isInstalled = true;
                break;
            }
        }
        return isInstalled;
    }


    /**
     * serviceConnection:
     * ServiceConnection instance to manage the connection between the app and the ISPManager service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs after bindService has returned; openPort polls until this field is set.
            ispManager = ISPManager.Stub.asInterface(service);
            PrintLog.info("ispManager onServiceConnected != null");
        }
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the manager and marking CLOSED lets the next open() rebind and start a new
            // session.
            ispManager = null;
            serviceState = UartServiceState.CLOSED;
            PrintLog.info("ispManager onServiceDisconnected == null");
        }
    };

    /**
     * bindUartService:
     * Binds the app to the UART service using the ServiceConnection.
     */
    private void bindUartService() {
        // Without a context nothing is bound, so openPort later waits out its full polling time
        // and returns CLOSED.
        if (context == null) {
            PrintLog.error("initService; mContext is null");
            return;
        }
        Intent intent = new Intent();
        // The action alone is not enough; setPackage limits the intent to the daemon package.
        intent.setAction("android.intent.action.REMOTE_SERVICE");
        intent.setPackage("com.gardazo.spdaemon");

        PrintLog.info("start initService");
        try {
            // Binding is asynchronous: this returns before onServiceConnected sets ispManager.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            PrintLog.error("initService; SecurityException e=" + e.toString());
            return;
        }
    }

    /**
     * openPort:
     * Opens the UART port and manages the connection to the printer.
     * @return The state of the service after opening the port.
     */
    private UartServiceState openPort() {
        try {
            int i = 0;
            // Polls every 50 ms and gives up once i passes 100, i.e. after 101 sleeps, about 5
            // seconds.
            while (ispManager == null) {
                sleep(50);
                PrintLog.info("ispManager == null:" + i);
                i++;
                if(i > 100){
                    break;
                }
            }
            if (ispManager != null) {
                PrintLog.info("ispManager != null");
                // The own package name is looked up once and then cached in packageName.
                if (context != null && TextUtils.isEmpty(packageName)) {
                    packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;// The call Service packageName (your package name)
                }
                PrintLog.info("ispManager  packageName:" + packageName);
                userType = 4;
                if (forceOpenUart) {
                    userType = 6;
                }
                // Registers ispListener, so received bytes and occupancy changes arrive through
                // its callbacks.
                int startStatus = ispManager.start(userType, packageName, ispListener);
                PrintLog.info("ispManager userType=" + userType + ", start:" + startStatus);
                usedPackageName = ispManager.getCurrentUsedPackageName();
                // Status 4 or 0 is accepted only when the service reports this package as the
                // current user; any other status means BUSY.
                if (startStatus == 4 || startStatus == 0) {
                    if (!usedPackageName.equals(context.getPackageName())) {
                        PrintLog.info("The port is occupied.");
                        PrintLog.info("ispManager currentUsedPackageName:" + usedPackageName);
                        return UartServiceState.BUSY;
                    }
                } else {
                    PrintLog.info("The port is occupied.");
                    PrintLog.info("ispManager currentUsedPackageName:" + usedPackageName);
                    return UartServiceState.BUSY;
                }
            } else {
                PrintLog.info("ispManager2  == null");
                return UartServiceState.CLOSED;
            }
        } catch (Exception e) {
            return UartServiceState.CLOSED;
        }
        // A 300 ms pause follows a successful start before OPENED is reported.
        sleep(300);
        return UartServiceState.OPENED;
    }

    /**
     * sleep:
     * Pauses the execution for a specified number of milliseconds.
     * @param milliseconds The duration to sleep in milliseconds.
     * @return True if the sleep was interrupted, otherwise false.
     */
    private boolean sleep(long milliseconds) {
        // Returns true on any Throwable, interruption included; callers here ignore the result.
        try {
            Thread.sleep(milliseconds);
            return false;
        } catch (Throwable ex) {
            return true;
        }
    }

    /**
     * readFlashReadResponse:
     * Reads a response from the printer's flash memory.
     * @return The response data.
     */
    private byte[] readFlashResponse() {
        byte[] data = new byte[0];
        try {
            // Nothing is read unless receiving is on or a write has completed.
            if (!isReceiver() && !writing)
                return data;
            while (true) {
                sleep(0);
                // Waits only for at least 3 bytes, then 2 ms more for the rest of the chunk, and
                // copies whatever is buffered without parsing a packet.
                if (readLength >= 3) {
                    sleep(2);
                    int length = readLength;
                    data = new byte[length];
                    System.arraycopy(readBuf, 0, data, 0, length);
                    PrintLog.info("Read: " + ByteUtils.toHex(data));
                    return data;
                } else {

                    if (++flashReadCounter / 2500 == 2) {
                        flashReadCounter = 0;
                        Log.d("pos", "readFlashReadResponse> readFlashReadResponse>运行中");
                    }
                    // close() sets the quit flag, which ends this loop with an empty array.
                    if (isNeedQuit()) {
                        PrintLog.warn("[VPosBluetooth_2mode--]read >> isNeedQuit");
                        return new byte[0];
                    }

                }
            }
        } catch (Exception ex) {
            data = new byte[0];
            PrintLog.warn("Read:" + ByteUtils.toHex(data));
            return data;
        }
    }

    /**
     * readNormalResponse:
     * Reads a normal response from the printer communication.
     * @return The response data.
     */
    private byte[] readNormalResponse() {
        byte[] data = new byte[0];
        try {
            if (!isReceiver() && !writing) {
                PrintLog.error("retutn ==");
                return data;
            }
            int lastReadLength = 0;
            while (true) {
                if (isCancelPrint()) {
                    break;
                }
                int length = readLength;
                if (length > 0 && length != lastReadLength) {
                    byte[] snapshot = new byte[length];
                    System.arraycopy(readBuf, 0, snapshot, 0, length);
                }
                lastReadLength = length;
                // A packet has byte 0 'M', byte 1 times 256 plus unsigned byte 2 as its payload
                // length, and 4 bytes of framing; for example bytes 1 and 2 equal to 0x00 and 0x05
                // give 9 bytes.
                if (length > 3) {
                    // A response packet starts with 'M'
                    if (readBuf[0] != 0x4D) {
                        // A first byte other than 'M' ends the read with an empty array.
                        break;
                    }
                    int lenTmp = readBuf[2];
                    // Byte 2 is read as unsigned: 0xC8 arrives as -56 and becomes 200.
                    lenTmp = lenTmp < 0 ? lenTmp + 256 : lenTmp;
                    lenTmp = lenTmp + (readBuf[1] * 256) + 4;
                    // Exactly one full packet is buffered, so it is returned.
                    if (lenTmp == length) {
                        PrintLog.debug("need read len");
                        data = new byte[length];
                        System.arraycopy(readBuf, 0, data, 0, length);
                        break;
                    } else if (lenTmp < length) {
                        PrintLog.warn("到的数据比需求多" + lenTmp + " len = " + length);
                        if (readBuf[lenTmp] == 0x4D) {
                            readSkip = true;
                            hasExtraData = true;
                            int flen = ByteUtils.toUnsigned(readBuf[lenTmp + 2]) + 4;
                            int clen = length - lenTmp;
                            // Until then the loop goes on to the quit check and the 1 ms pause.
                            if (flen <= clen) {
                                data = new byte[length];
                                System.arraycopy(readBuf, 0, data, 0, length);
                                break;
                            }
                        } else {
                            // Trailing bytes that do not start another 'M' packet end the read
                            // with an empty array.
                            break;
                        }
                    }
                }
                if (isNeedQuit()) {
                    PrintLog.warn("uart read >> isNeedQuit");
                    return new byte[0];
                }
                // A 1 ms pause between polls; an interruption here is caught below and gives an
                // empty result.
                Thread.sleep(1);
            }
        } catch (Exception ex) {
            data = new byte[0];
        }
        PrintLog.warn("readNormalResponse " + ByteUtils.toHex(data));
        return data;
    }

    /**
     * readUpdateResponse:
     * Reads an update response from the printer.
     * @return The update response data.
     */
    private byte[] readUpdateResponse() {
        byte[] response = new byte[0];
        try {
            // Update replies are only awaited after a completed write.
            if (!writing) {
                PrintLog.info("Read:!isWrite");
                return response;
            } else {
                // Packet starts with "DP", bytes 4-5 hold the data length, byte 11 the XOR checksum
                int lenTmp = 0;
                byte[] lenb = new byte[2];
                int pos = 0;
                while (true) {
                    if (isNeedQuit()) {
                        return new byte[0];
                    }

                    int length = readLength;
                    if (length > 0) {
                        // Once at least 6 bytes are present, the 'D' 'P' start is checked and the
                        // payload length is taken from bytes 4 and 5.
                        if (length >= 6) {
                            PrintLog.info("head[0]  == " + readBuf[0]);
                            if (readBuf[0] != 'D') {
                                PrintLog.info("head[0] != 'D'");
                                return new byte[0];
                            }
                            if (readBuf[1] != 'P') {
                                PrintLog.info("head[1] != 'P'");
                                return new byte[0];
                            }
                            pos = 4;
                            for (int i = 0; i < lenb.length; i++) {
                                if (isNeedQuit()) {
                                    PrintLog.info("超时超时超时超时超时6");
                                    return new byte[0];
                                }
                                lenb[i] = readBuf[pos++];
                            }
                            lenTmp = ByteUtils.toInt(lenb);
                        }
                        int currentLength = readLength;
                        // The reply is complete when exactly 12 plus the payload length bytes are
                        // buffered; for example payload 20 waits for 32 bytes, and lenTmp 0 allows
                        // a bare 12-byte packet.
                        if ((currentLength >= 13 || lenTmp == 0) && currentLength == (12 + lenTmp)) {
                            int rlen = 12 + lenTmp;
                            response = new byte[rlen];
                            System.arraycopy(readBuf, 0, response, 0, rlen);
                            PrintLog.info("Read: " + ByteUtils.toHex(response));
                            // XOR of every byte except index 11 must equal byte 11, or an empty
                            // array is returned.
                            byte crc = 0x00;
                            for (int i = 0; i < response.length; i++) {
                                if (i == 11) {
                                    continue;
                                }
                                crc ^= response[i];
                            }
                            PrintLog.info("crc: " + crc + ", check: " + response[11]);
                            if (crc != response[11]) {
                                PrintLog.info("-------crc error------------- " + crc);
                                return new byte[0];
                            }
                            return response;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            PrintLog.error("Read:" + ex.toString());
            return new byte[0];
        }
    }

    public boolean isForceOpenUart() {
        return forceOpenUart;
    }

    /**
     * Takes effect at the next open() or close(), which choose the user type from it.
     */
    public void setForceOpenUart(boolean forceOpenUart) {
        this.forceOpenUart = forceOpenUart;
    }

    @Override
    public boolean open() {
        // OPENING also returns true, so a second caller during an open in progress gets true
        // before the port is actually open.
        if (serviceState == UartServiceState.OPENING || serviceState == UartServiceState.OPENED) {
            PrintLog.debug("ispManager the serial port has been opened");
            return true;
        } else {
            serviceState = UartServiceState.OPENING;
            // Rebinding here means openPort may wait up to about 5 seconds for the connection.
            if (ispManager == null) {
                bindUartService();
            }
            UartServiceState state = openPort();
            // Copies openPort's result into the shared state; openPort returns only BUSY, CLOSED
            // or OPENED.
            switch (state) {
                case BUSY:
                    serviceState = UartServiceState.BUSY;
                    break;
                case CLOSED:
                    serviceState = UartServiceState.CLOSED;
                    break;
                case OPENED:
                    serviceState = UartServiceState.OPENED;
                    break;
                default:
                    PrintLog.error("Unprocessed open uartState: " + serviceState);
                    break;
            }
            PrintLog.info("ispManager [VPosServiceUart] open uartState: " + serviceState);
            return serviceState == UartServiceState.OPENED;
        }
    }

    @Override
    public void close() {
        PrintLog.info("[VPosServiceUart] close start");
        // A BUSY state is not skipped here, so finish is still sent to the service.
        if (serviceState == UartServiceState.CLOSING || serviceState == UartServiceState.CLOSED) {
            PrintLog.warn("[VPosServiceUart] closing or closed");
            return;
        } else {
            serviceState = UartServiceState.CLOSING;
            // Sets the quit flag so any read loop that polls isNeedQuit returns.
            setNeedQuit(true);
        }
        PrintLog.info("[VPosServiceUart] close");
        if (forceOpenUart) {
            userType = 6;
        } else {
            userType = 4;
        }
        try {
            if (ispManager != null) {
                PrintLog.info("close; ispManager finish");
                // After finishing, the current user is asked again to see whether another package
                // still holds the port.
                ispManager.finish(userType, packageName);
                usedPackageName = ispManager.getCurrentUsedPackageName();
            }
        } catch (RemoteException exception) {
        }

        // Another package still holding the port leaves the state BUSY; otherwise the state is
        // CLOSED and the stored user is cleared.
        if (!TextUtils.isEmpty(usedPackageName) && !usedPackageName.equals(packageName)) {
            serviceState = UartServiceState.BUSY;
        } else {
            serviceState = UartServiceState.CLOSED;
            usedPackageName = "";
        }
        PrintLog.info("[VPosServiceUart] close end uartState=" + serviceState);
    }

    /**
     * Opens the port: QPOSPrintService calls it to connect.
     */
    @Override
    public boolean isConnected() {
        // Checking the connection opens the port, so the first call can block while the service
        // binds.
        return open();
    }

    @Override
    protected void connect(String address) {
        // The address is stored as the device path.
        setBluetoothAddress(address);
    }

    @Override
    protected String getDeviceName() {
        return devicePath;
    }

    @Override
    protected boolean isOpen() {
        // Only OPENED counts; OPENING and BUSY report false.
        return serviceState == UartServiceState.OPENED;
    }

    @Override
    protected void destroy() {
        releaseResources();
    }

    public UartServiceState getServiceState() {
        return serviceState;
    }

    /**
     * checkResponse:
     * Stores the expected response and returns whether the data received so far matched it.
     * @param response The expected response as a string.
     */
    @Override
    public boolean checkResponse(String response) {
        // Compares the data already received with the new expected value; later incoming chunks
        // compare again.
        expectedResponse = response;
        // Hex of the first readLength bytes of readBuf is compared with the upper-cased expected
        // text; an empty expected value always gives false.
        responseMatched = !TextUtils.isEmpty(response) && ByteUtils.toHexString(readBuf, readLength).equals(response.toUpperCase());
        return responseMatched;
    }

    /**
     * isForFlashRead:
     * Sets a flag indicating whether the reading is for flash memory.
     * @param b True if the reading is for flash memory, otherwise false.
     */
    @Override
    public void isForFlashRead(boolean b) {
        this.flashReadMode = b;
    }

    /**
     * read:
     * Reads a response in update, flash read or normal mode.
     * @return The response data, or an empty array on failure.
     */
    @Override
    public byte[] read() {
        PrintLog.info("[VPosUartService] read");
        // Cleared before each read, so resetReadBuffer keeps leftover bytes unless a normal read
        // or a write sets it again.
        readSkip = false;
        try {
            // Update mode takes precedence over flash-read mode.
            if (isUpdate()) {
                PrintLog.info("Read uart:readUpdateResponse");
                return readUpdateResponse();
            } else if (flashReadMode) {
                PrintLog.info("Read uart:readFlashReadResponse");
                return readFlashResponse();
            } else {
                PrintLog.info("Read uart: readNormalResponse");
                return readNormalResponse();
            }
        } catch (Exception ex) {
            PrintLog.warn("read() uart exception = " + ex.toString());
        }
        return new byte[0];
    }

    @Override
    protected void resetReadBuffer() {
        byte[] temp;
        // The whole 2048-byte buffer is turned to hex; characters 4 and 5 are byte 2, and i is its
        // value in hex digits.
        String str = ByteUtils.toHex(readBuf);
        String len = str.substring(4, 6);
        int i = Integer.valueOf(len, 16) * 2;
        // True when more than byte 2 plus 4 bytes are buffered and readSkip is false, e.g. byte 2
        // equal to 5 and readLength 12 give 24 > 18.
        if (readLength * 2 > i + 8 && readSkip == false) {
            // The start index works out to i + 8, so the bytes from offset byte 2 plus 4 to the
            // end of the buffer are kept (offset 9 in the example).
            temp = ByteUtils.hexToBytes(str.substring(readLength * 2 - ((readLength * 2) - i - 8)));

            System.arraycopy(temp, 0, readBuf, 0, temp.length);

            len = ByteUtils.toHex(readBuf).substring(4, 6);
            // The new length comes only from byte 2 of the moved data plus 4.
            readLength = Integer.valueOf(len, 16) + 1 + 3;

        } else {
            // Otherwise the buffer is emptied and its first four bytes zeroed, so the header
            // checks on bytes 0 to 2 do not see the previous packet.
            readLength = 0;
            for (int j = 0; j < 4; j++) {
                readBuf[j] = 0x00;
            }
        }
    }

    /**
     * Returns the live buffer itself, which the listener keeps writing into.
     */
    public byte[] getRead_buf() {
        return readBuf;
    }

    /**
     * write:
     * Writes data to the printer, with different handling for update mode and normal mode.
     * @param data The data to write.
     */
    @Override
    public void write(byte[] data) {
        PrintLog.info("Write normal uart = " + ByteUtils.toHex(data));
        PrintLog.info("Write isUpdate=" + isUpdate() + ", byte length=" + data.length);
        // Flags are cleared before sending, so any read during the write, or after a failed one,
        // returns an empty array; readSkip true makes resetReadBuffer empty the buffer.
        writing = false;
        readSkip = true;
        setWriting(false);
        setReceiver2(false);
        resetReadBuffer();
        try {
            if (listener != null && DeviceModelUtils.isSupportedModel()) {
                // On these two models the payload is copied into a 2048-byte block filled with
                // 0xFF, so the service always receives 2048 bytes.
                if (Build.MODEL.equalsIgnoreCase("MP600") || Build.MODEL.equalsIgnoreCase("D60")) {
                    if (ispManager == null) {
                        listener.onServiceUnavailable();
                        return;
                    }
                    PrintLog.info("Write print data start");
                    byte[] b = new byte[2048];
                    Arrays.fill(b, (byte) -1);
                    System.arraycopy(data, 0, b, 0, data.length);
                    ispManager.write(b, 0, b.length);
                    ispManager.flush();
                    PrintLog.info("Write print data end");
                } else if (isUpdate()) {
                    if (ispManager == null) {
                        listener.onServiceUnavailable();
                        return;
                    }
                    PrintLog.info("Write array  normal uart start");
                    ispManager.writeArray(data);
                    ispManager.flush();
                    PrintLog.info("Write array normal uart end");

                } else {
                    if (ispManager == null) {
                        listener.onServiceUnavailable();
                        return;
                    }
                    PrintLog.info("Write normal uart start");
                    ispManager.write(data, 0, data.length);
                    ispManager.flush();
                    PrintLog.info("Write normal uart end");
                }
            } else {
                // Without a listener or on models that are not supported, the data is written as
                // is; this branch calls the listener when the manager is missing.
                if (ispManager == null) {
                    listener.onServiceUnavailable();
                    return;
                }
                ispManager.write(data, 0, data.length);
                ispManager.flush();
            }
            // Set only after the flush succeeds, which lets the read methods start waiting for a
            // reply.
            writing = true;
            setWriting(true);
        } catch (Exception ex) {
            PrintLog.error("write IOException:" + ex.toString());
        }
    }

    /**
     * reset:
     * Does nothing for the UART service.
     */
    protected void reset() {
    }

    @Override
    protected void setBluetoothAddress(String address) {
        PrintLog.warn("VPosUart setBluetoothAddress +++ " + address);
        devicePath = address;
    }

    @Override
    protected String getBluetoothAddress() {
        PrintLog.warn("VPosUart getBluetoothAddress +++");
        return devicePath;
    }

    @Override
    protected boolean isReady() {
        // Always ready; the port state is tracked through serviceState instead.
        return true;
    }

    /**
     * releaseResources:
     * Closes the port and unbinds the UART service.
     */
    @Override
    protected void releaseResources() {
        // Closes first so finish reaches the still-bound manager, then unbinds.
        close();
        if (context != null) {
            context.unbindService(serviceConnection);
        }

    }

    /**
     * Passed to the service in start(); its callbacks report occupancy and deliver received bytes.
     */
    private ISPListener.Stub ispListener = new ISPListener.Stub() {
        @Override
        public void onStatus(int type) throws RemoteException {
            PrintLog.error("status; occupy type=" + type);
            // This package counts as owner only when the service names it as current user.
            boolean isSelf = ispManager != null && packageName != null
                    && packageName.equals(ispManager.getCurrentUsedPackageName());
            // The port is taken by another caller
            if (type != 4 || !isSelf) {
                serviceState = UartServiceState.BUSY;
                QPOSPrintService service = listener;
                if (service != null) {
                    service.onServiceUnavailable();
                }
            }
        }

        @Override
        public boolean onRelease() throws RemoteException {
            // Returns false to the service when asked to release the port.
            return false;
        }

        @Override
        public void updateSpSuccess() throws RemoteException {
            PrintLog.info("ispManager updateSpSuccess");
        }

        @Override
        public void read(byte[] bytes) throws RemoteException {
            // Staging array of 1024 bytes; a chunk longer than that is dropped.
            byte[] b = new byte[1024];
            String read_data = ByteUtils.toHex(bytes);
            if (read_data == null) {
                PrintLog.error("read normal uart service null");
                return;
            }

            if (!read_data.isEmpty())
                PrintLog.info("read normal uart service= " + read_data);
            int iReadLen = bytes.length;
            if (iReadLen > 0) {
                // Also drops a chunk that would not fit after readLength; for example readLength
                // 2000 leaves room for 48 bytes, so a 100-byte chunk is discarded.
                if (iReadLen > b.length || readLength < 0 || iReadLen > readBuf.length - readLength) {
                    PrintLog.error("read normal uart service overflow, len=" + iReadLen + ", readLength=" + readLength);
                    return;
                }
                System.arraycopy(bytes, 0, b, 0, iReadLen);
            } else {
                return;
            }

            // Leading zero bytes before any data are ignored
            if (readLength == 0) {
                if (b[0] == 0) {
                    return;
                }
            }
            // readLength is raised only after the copy, so polling readers never see bytes that
            // have not been copied yet.
            System.arraycopy(b, 0, readBuf, readLength, iReadLen);
            readLength += iReadLen;

            // The match is recomputed on every chunk while an expected response is set.
            if (!TextUtils.isEmpty(expectedResponse)) {
                String returnStr = ByteUtils.toHexString(readBuf, readLength);
                responseMatched = returnStr.equals(expectedResponse.toUpperCase());
            }
        }
    };


}
