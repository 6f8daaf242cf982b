/*
 * An abstract base for a printer link. Commands are framed as Packet bytes and sent through the
 * subclass's write(), and replies are read on a short-lived background thread. A caller sends with
 * sendCommand and then waits in receiveCommandWaitResult2. That method keeps polling with
 * CMD_REQUEST while the device answers CMD_RESPONSE, waits again after each CMD_HANDSHAKE, and
 * joins CMD_BLOCK chunks into one CMD_DATA reply. The fields packet, packetReceived, receivedBytes
 * and needQuit are written by the reader thread and read by the waiting thread, and clear() resets
 * them before each wait. Subclasses supply the transport: open, connect, read, write and close.
 */
package com.gardazo.print;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.util.Set;

public abstract class VposPrint {

    private boolean pending = false;
    private int index = 0;

    private Packet packet = null;
    private CommandPacket command = null;
    /**
     * Set by the reader thread once read() returns and a Packet has been built. The wait loops
     * spin on this flag, so clear() must reset it before each new reader starts.
     */
    private boolean packetReceived = false;
    private boolean crcError = false;
    /**
     * The stop request for the wait loops. It is set on timeout and while the listener reports
     * resetting, and clear() resets it at the start of each receive.
     */
    private boolean needQuit = false;
    private boolean aborted;
    private boolean writing = false;
    private int connectCount = 1;
    private int whatConnectCount = 0;
    private boolean updating = false;
    private int bondTime = 20;
    /**
     * Seconds added to each wait in receiveCommandWaitResult2, so a call with tie 10 waits up to
     * 15 seconds for the first reply.
     */
    private int extraTimeout = 5;
    private int timeout = 10;
    private int retryCount;
    private boolean usb = false;
    /**
     * Reset to true when receiveCommandWaitResult2 finishes. This is skipped only when the first
     * wait fails after an abort, or when the fallback request returns early.
     */
    private boolean receiver = true;
    private boolean needQuitCommand = false;
    private boolean autoBondBeforeConnect = true;

    private Context context;
    private String deviceAddress;
    protected QPOSPrintService listener;

    protected int getConnectCount() {
        return connectCount;
    }

    protected void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
    }

    private boolean removeBondNeeded = true;

    protected void setNeedRemoveBond(boolean isNeedRemoveBond) {
        this.removeBondNeeded = isNeedRemoveBond;
    }

    protected boolean isNeedRemoveBond() {
        return removeBondNeeded;
    }

    protected int getWhatConnectCount() {
        return whatConnectCount;
    }

    protected void setWhatConnectCount(int whatConnectCount) {
        this.whatConnectCount = whatConnectCount;
    }

    protected boolean isWriting() {
        return writing;
    }

    protected void setWriting(boolean isWrite) {
        this.writing = isWrite;
    }

    protected Context getContext() {
        return context;
    }

    protected boolean isUsb() {
        return usb;
    }

    protected void setUsb(boolean isUsb) {
        usb = isUsb;
    }

    protected boolean setContext(Context context) {
        this.context = context;
        return true;
    }

    protected int getBondTime() {
        return bondTime;
    }

    protected void setBondTime(int bondtime) {
        this.bondTime = bondtime;
    }

    protected boolean isAutoBondBeforeConnect() {
        return autoBondBeforeConnect;
    }

    protected void setAutoBondBeforeConnect(boolean autoBondBeforeConnect) {
        this.autoBondBeforeConnect = autoBondBeforeConnect;
    }

    public boolean isReceiver() {
        return receiver;
    }

    public void setReceiver2(boolean isReceiver) {
        PrintLog.w("setReceiver;;;;;;;;;;;;;;;;;; " + isReceiver);
        this.receiver = isReceiver;
    }

    public boolean isNeedQuitCommand() {
        return needQuitCommand;
    }

    public void setNeedQuitCommand(boolean isNeedQuitCommand) {
        this.needQuitCommand = isNeedQuitCommand;
    }

    /**
     * Returns false for any host in this base class.
     */
    public boolean isAddressValid(String host) {
        return false;
    }

    public void setEnabled(boolean b) {
    }

    protected enum UPDATE_STATE {
        SUCCESS,
        FAIL,
        LOWPOWER,
        PACKED_ERROR,
        AGAIN,
        USBRECONNECT,
    }

    protected boolean isUpdate() {
        return updating;
    }

    protected void setUpdate(boolean update) {
        this.updating = update;
    }

    /**
     * Must run before each reader thread starts. Otherwise a packetReceived left true from an
     * earlier call would end the next wait at once, returning the old packet.
     */
    private void clear() {
        setNeedQuit(false);
        packet = null;
        setCrcError(false);
        packetReceived = false;
        receivedBytes = new byte[0];
    }

    public boolean isCrcError() {
        return crcError;
    }

    public void setCrcError(boolean crcError) {
        this.crcError = crcError;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isNeedQuit() {
        return needQuit;
    }

    public void setNeedQuit(boolean needQuit) {
        this.needQuit = needQuit;
        PrintLog.w("setNeedQuit;;;;;;;;;;;;;;;;;; " + needQuit);
    }

    protected void setAddress(String address) {

    }

    public abstract boolean isConnected();

    /**
     * The raw bytes from the most recent read(). receiveUpgradeData slices its result from this
     * array instead of from the parsed Packet.
     */
    private byte[] receivedBytes = new byte[0];

    public abstract void close();

    /**
     * Called on the ReceiveTask thread, not on the caller's thread. The array it returns becomes
     * both receivedBytes and the Packet that is being waited for.
     */
    public abstract byte[] read();

    protected abstract void connect(String address);

    public abstract void write(byte[] buffer);

    protected abstract String getDeviceName();

    protected abstract boolean isOpen();

    protected abstract void destroy();

    public abstract boolean open();

    public abstract boolean checkResponse(String response);

    public abstract void isForFlashRead(boolean flashRead);

    protected abstract void resetReadBuffer();

    protected abstract void setBluetoothAddress(String address);

    protected abstract String getBluetoothAddress();

    protected abstract boolean isReady();

    protected abstract void releaseResources();

    protected boolean hasExtraData;

    protected boolean isCancelPrint() {
        return aborted;
    }

    protected boolean resultEnabled = true;
    public boolean bootStatusQuery;
    /**
     * When true, receiveCommand accepts a frame whose XOR check byte does not match. parseResponse
     * ignores this flag.
     */
    protected boolean bypassCrc;

    protected void setResultEnabled(boolean flag) {
        resultEnabled = flag;
    }

    protected boolean isResultEnabled() {
        return resultEnabled;
    }

    protected void onCommandDone() {
    }

    protected Set<BluetoothSocket> getSockets() {
        return null;
    }

    protected void setIdle(boolean flag) {

    }

    protected void setBootStatusQuery(boolean isQueryBootStatus) {
        bootStatusQuery = isQueryBootStatus;
    }

    /**
     * An empty array still produces a Packet whose length is 0. A null array makes the Packet
     * constructor throw, which ReceiveTask catches.
     */
    private Packet receivePacket() {
        byte[] b = read();
        receivedBytes = b;
        if (b == null || b.length == 0) {
            PrintLog.w("receivePacket====b == null");
        }
        Packet p = new Packet(b);
        PrintLog.d("p == " + (p.getBytes().length));
        return p;
    }

    /**
     * If reading or parsing throws, packetReceived stays false, so the waiting loop runs until its
     * timeout or a quit request.
     */
    private class ReceiveTask implements Runnable {
        @Override
        public void run() {
            try {
                packet = receivePacket();
                packetReceived = true;
                PrintLog.d("receivePacketOk111====true");
            } catch (Exception e) {
                e.printStackTrace();
                PrintLog.w("Vpos: receivePacket Exception");
            }
        }
    }

    private void sendPacket(byte[] bytes) {

        write(bytes);
    }

    /**
     * Clears the writing and update flags and keeps the command in a field before writing its
     * framed bytes.
     */
    public void sendCommand(CommandPacket command) {
        setWriting(false);
        setUpdate(false);

        this.command = command;
        sendPacket(command.getBytes());
    }

    protected void sendData(byte[] data) {
        setWriting(false);
        setUpdate(false);
        sendPacket(data);
    }

    /**
     * Starts a reader thread and waits up to tie seconds for it. It returns null on timeout, on a
     * quit or abort, on an empty frame, or on a CRC failure unless bypassCrc is set. Because the
     * method is synchronized, two callers cannot share the packet fields.
     */
    private synchronized ResponsePacket receiveCommand(int tie) {
        ResponsePacket result = null;
        clear();
        Thread t = new Thread(new ReceiveTask());
        t.start();
        // tie is given in seconds and becomes a count of 1 ms sleeps, so tie 3 gives 3000
        // iterations. Sleep granularity makes the real wait at least that long.
        tie = tie * 1000;
        while (!packetReceived) {
            tie--;
            sleep(1);
            if (tie == 0 || isNeedQuit() || aborted) {
                PrintLog.w("[Vpos] receiveCommand: timeout: " + isNeedQuit() + ", tie: " + tie);
                // needQuit is set so that the caller's loops see the stop. The next clear() resets
                // it.
                setNeedQuit(true);
                try {
                    t.interrupt();
                    // Waits at most 10 ms for the reader. A reader still blocked inside read()
                    // keeps running after this returns.
                    t.join(10);
                } catch (Exception e) {
                    e.printStackTrace();
                    return result;
                }

                t = null;
                PrintLog.w("--------------receiveCommand-----------");
                return result;
            }
        }

        // A read that returned no bytes still sets packetReceived. That frame is treated as no
        // reply and gives null after a 50 ms pause.
        if (packet == null || packet.getBytes().length == 0) {
            PrintLog.w("[Vpos] receiveCommand: Packet no content = " + (packet.getBytes().length));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (packet == null || packet.getBytes().length == 0) {
                Log.e("pos", "[Vpos] receiveCommand: Packet no content2 = " + packet + " " + (packet.getBytes().length));
                return result;
            }

        }
        // On a mismatch, crcError is set and null is returned, so callers handle a bad frame the
        // same way as a timeout.
        if (!packet.isCrcValid() && !bypassCrc) {
            PrintLog.w("Vpos: read packet crc error");
            setCrcError(true);
        } else {
            result = new ResponsePacket(this.packet);
            setCrcError(false);
        }

        return result;
    }

    /**
     * Parses bytes that were already received, without starting a thread, and always checks the
     * CRC. An empty array gives null.
     */
    protected ResponsePacket parseResponse(byte[] bytes) {
        Packet packet = new Packet(bytes);
        ResponsePacket result = null;
        if (packet == null || packet.getBytes().length == 0) {

            return result;
        }

        if (packet.isCrcValid()) {
            result = new ResponsePacket(packet);
            setCrcError(false);
        } else {
            PrintLog.w("Vpos: read packet crc error");
            setCrcError(true);
        }
        return result;
    }

    /**
     * Waits tie plus extraTimeout seconds for the first reply, then keeps talking to the device
     * until it gives a final answer or a chunked transfer ends. Any exception becomes a null
     * result.
     */
    public ResponsePacket receiveCommandWaitResult2(int tie) {
        ResponsePacket result = null;
        try {
            result = receiveCommand(tie + extraTimeout);
            // On a first-wait timeout it returns null at once, after onCommandDone. receiver is
            // left alone if the wait was aborted.
            if (result == null) {
                PrintLog.w("[Vpos] receiveCommandWaitResult time out");
                if (result == null) {
                    if (!aborted) {
                        setReceiver2(true);
                    }
                    onCommandDone();
                    PrintLog.i("receiveCommandWaitResult(1)setReceiver(true);");
                    return result;
                }
            }
            // Resets the stop request so that only requests made during polling end the loop
            // below.
            setNeedQuit(false);
            int timeout = (tie + extraTimeout) * 1000;
            // A CMD_RESPONSE reply means the result is not ready yet. The loop polls again until
            // the reply ID changes, the listener reports a reset, or the counter runs out.
            while (result != null && result.getCmdID() == CommandCodes.CMD_RESPONSE && !aborted) {
                if (listener.isResetting()) {
                    setNeedQuit(true);
                }
                // The counter drops once per poll, not once per millisecond, so it limits the
                // number of polls rather than the time spent.
                timeout--;

                sleep(1);
                if (timeout == 0) {
                    result = null;
                    break;
                }

                if (isNeedQuit()) {
                    result = null;
                    break;
                }
                PrintLog.d("11111111");
                // Each poll sends CMD_REQUEST with timeout byte 15 and waits tie plus 18 seconds
                // for the answer.
                CommandPacket dc = new CommandPacket(CommandCodes.CMD_REQUEST, 0, 0, 15);
                sendCommand(dc);
                result = receiveCommand(tie + 13 + extraTimeout);
                if (result == null && listener.isResetting()) {
                    return null;
                }

                // If a poll gets no answer, one more request with timeout byte 12 gets a 2-second
                // wait. Its result is returned directly, which skips the onCommandDone and
                // setReceiver2 calls at the end.
                if (result == null && !aborted) {
                    dc = new CommandPacket(CommandCodes.CMD_REQUEST, 0, 0, 12);
                    sendCommand(dc);
                    result = receiveCommand(2);
                    return result;
                }
            }
            // Handshake replies are acknowledged through onCommandDone and then waited past. This
            // loop has no count limit and ends only on another reply ID or on null.
            while (result != null && result.getCmdID() == CommandCodes.CMD_HANDSHAKE) {
                PrintLog.d("this is 0x55");
                onCommandDone();
                result = receiveCommand(tie + 13 + extraTimeout);
            }
            // A CMD_BLOCK reply starts a chunked transfer. The code and sub-code of the first
            // chunk are kept for the joined result.
            if (result != null && result.getCmdID() == CommandCodes.CMD_BLOCK) {
                int code = result.getCode();
                int sub = result.getSubCode();
                // The reassembly buffer holds at most 20480 bytes across all chunks. A chunk that
                // would overflow it ends the transfer with null.
                byte[] paras = new byte[20480];
                int index = 0;
                int blockLen = result.length();
                if (blockLen < 0 || blockLen > paras.length - index) {
                    PrintLog.w("Vpos: block data length out of range: " + blockLen);
                    result = null;
                } else {
                    System.arraycopy(result.copyRange(0, blockLen), 0, paras, index, blockLen);
                    index += blockLen;
                }
                // 15000 iterations, each with a 10 ms sleep plus a round trip, limit how many
                // chunk requests are made.
                timeout = 15000;
                // The data of each reply is appended before its ID is checked, so the reply that
                // ends the loop also adds its bytes. For example, chunks of 100 and 200 followed
                // by a 30-byte final reply give index 330.
                while (result != null && result.getCmdID() == CommandCodes.CMD_BLOCK) {
                    timeout--;
                    sleep(10);
                    if (timeout == 0) {
                        result = null;
                        break;
                    }

                    if (isNeedQuit()) {
                        result = null;
                        break;
                    }
                    CommandPacket dc = new CommandPacket(CommandCodes.CMD_BLOCK, 0, 0, 15);
                    sendCommand(dc);
                    result = receiveCommand(15 + extraTimeout);
                    if (result == null) {
                        break;
                    }
                    blockLen = result.length();
                    if (blockLen < 0 || blockLen > paras.length - index) {
                        PrintLog.w("Vpos: block data length out of range: " + blockLen);
                        result = null;
                        break;
                    }
                    System.arraycopy(result.copyRange(0, blockLen), 0, paras, index, blockLen);
                    index += blockLen;
                }
                if (result != null) {
                    byte[] ss = new byte[index];
                    System.arraycopy(paras, 0, ss, 0, index);
                    // The rebuilt frame is sized for the whole 20480-byte buffer, but setData
                    // records and copies only index bytes, so the tail stays zero. It also
                    // replaces the shared packet field.
                    packet = new Packet(paras.length);
                    packet.setCmdID((byte) CommandCodes.CMD_DATA);
                    packet.setCmdCode((byte) code);
                    packet.setCmdSubCode((byte) sub);
                    packet.setTimeOut((byte) 15);
                    packet.setData(ss);
                    packet.updateCrc();
                    result = new ResponsePacket(this.packet);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PrintLog.w("Vpos: receiveCommandWaitResult Exception");
            result = null;
        }
        // Runs on every path that reaches the end of the method, including after exceptions, so
        // that the subclass hook and the receiver flag are reset.
        onCommandDone();
        setReceiver2(true);
        PrintLog.i("receiveCommandWaitResult(2)");
        return result;
    }

    /**
     * The InterruptedException is caught here, which clears the interrupt, so an interrupt only
     * shortens one sleep and never stops the loop that called it.
     */
    private static void sleep(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException ex) {
            PrintLog.w("Vpos sleepMs: " + ex.toString());
            ex.printStackTrace();
        }
    }

    public void setListener(QPOSPrintService listener) {
        this.listener = listener;
    }


    /**
     * Waits up to tie seconds like receiveCommand, then returns len raw bytes starting at start
     * without a CRC check. On timeout it returns an empty array.
     */
    protected byte[] receiveUpgradeData(int tie, int start, int len) {
        byte[] info = new byte[0];
        clear();
        Thread t = new Thread(new ReceiveTask());
        t.start();
        tie = tie * 1000;
        while (!packetReceived) {

            tie--;
            sleep(1);
            if (tie == 0 || isNeedQuit()) {
                PrintLog.w("[Vpos] receiveUpgradeData: timeout");
                setNeedQuit(true);
                t.interrupt();
                try {
                    // The join has no time limit, so a timeout does not return until read() itself
                    // has finished.
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                t = null;
                PrintLog.w("[Vpos] receiveUpgradeData: timeout end");
                return info;
            }
        }
        // Clips the slice to what was read. With 20 bytes received, start 4 and len 30, len
        // becomes 16.
        if (start + len > receivedBytes.length) {
            len = receivedBytes.length - start;
        }
        byte[] result = new byte[len];
        System.arraycopy(receivedBytes, start, result, 0, len);
        return result;
    }

    void setIndex(int index) {
        this.index = index;
    }
}
