/*
 * Sends print jobs and printer queries to whichever back end the device uses: PrinterManager when
 * the MP5801 flag is set, ActionPrintHelper on D30 models, and on MP600 or D60 models a port from
 * PrinterFactory driven through Mp600Printer. For MP600/D60, text is first rendered to a bitmap,
 * each image is hex-encoded and queued, and one worker thread takes the images in order and calls
 * print. print checks readiness, snapshots the request and hands it to a single-thread executor
 * that opens the port and passes the command to the engine. Results and errors come back through
 * the onQposReturn methods and onError, which update the disconnect state and then post to the
 * listener through the handler. The UART mode must be set through getInstance or setPosMode before
 * initListener, because that mode creates the port that initListener registers with.
 */
package com.gardazo.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.action.printerservice.ActionPrinter;
import com.gardazo.helper.printer.Device;
import com.gardazo.helper.printer.PrinterClass;
import com.gardazo.print.d30.ActionPrintHelper;
import com.gardazo.print.mp5801.PrinterManager;
import com.gardazo.print.mp600.BitmapRenderer;
import com.gardazo.print.mp600.Mp600Printer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QPOSPrintService {
	public static final String TAG = "QPOSPrintService";

	/**
	 * Receives results and errors; each posted runnable reads it when it runs on the handler's
	 * thread and drops the result if it is null then.
	 */
	public QPOSPrintListener listener;

	/**
	 * print command
	 */
	private String currentPrintState;
	/**
	 * Fields for the next image: the worker thread writes them just before calling print, and
	 * dispatchMessage copies them into the request.
	 */
	private String printWidth;
	private String printHeight;
	private String printData;

	/**
	 * Each query pair is a command code and a value. handleMessage reads them on the dispatcher
	 * thread rather than from the snapshot, so a change made while a request is queued goes out
	 * with it. A command stays "00" until a get or set method changes it, and nothing in this
	 * class sets it back.
	 */
	private String densityCommand = "00";
	private String densityLevel = "01";

	private String speedCommand = "00";
	private String speedLevel = "01";

	private String temperatureCommand = "00";
	private String temperatureValue = "0000";

	private String voltageCommand = "00";
	private String voltageValue = "0000";

	private String statusCommand = "00";
	private String statusValue = "00";

	/**
	 * Layout used by printTextAsBitmap; a change applies only to text queued afterwards, because
	 * each printText call renders its bitmap at once.
	 */
	private int textAlign = 0;
	private int textStyle = 0;
	private int textSize = 12;

	/**
	 * Set only by the three-argument setPrintStyle on MP600/D60 and passed to the text renderer;
	 * null until then.
	 */
	private String fontPath;

	/**
	 * When true, the style, text, bitmap and QR code calls go to PrinterManager before any
	 * Build.MODEL check.
	 */
	private boolean mp5801Model = false;
	private String deviceAddress;


	boolean isResetting() {
		return resetState == ResetState.RESETING;
	}

	/**
	 * The port; null until setPosMode with UART runs initUart. initListener, release, close,
	 * open() and setDeviceAddress use it directly, so the mode must be set first.
	 */
	public VposPrint pos = null;

	/**
	 * Every method here is reached through handler.post or postDelayed, so it runs on the thread
	 * whose looper the handler uses.
	 */
	public interface QPOSPrintListener {

		void onRequestQposConnected();

		void onRequestQposDisconnected();

		void onError(Error errorState);

		void onQposReturnPrintResult(boolean isSuccess,String status);

		void onQposReturnPrintDensityResult(boolean isSuccess,String density);

		void onQposReturnPrintSpeedResult(boolean isSuccess,String status);

		void onQposReturnPrintTemperatureResult(boolean isSuccess, String temperature);

		void onQposReturnPrintVoltageResult(boolean isSuccess,String status);

		void onQposReturnPrintStateResult(boolean isSuccess,String status);
	}

	/**
	 * Registers the singleton as the port's listener, so the port must already exist; the given
	 * handler decides which thread callbacks run on.
	 */
	public void initListener(Handler handler, QPOSPrintListener listener) {
		this.listener = listener;
		this.handler = handler;
		pos.setListener(instance);

	}
	/**
	 * Creates a Handler on the calling thread when none is set, which needs that thread to have a
	 * Looper.
	 */
	public void initListener(QPOSPrintListener listener) {
		PrintLog.e("initListener2:"+listener);
		this.listener = listener;
		if (handler == null) {
			handler = new Handler();
		}
		pos.setListener(instance);
	}
	public boolean setContext(Context context) {
		return setConext(context);
	}
	/**
	 * appContext is stored before any check, so it is kept even when false is returned. Returns
	 * false for a null context or before the port exists, otherwise the port's own answer.
	 */
	public boolean setConext(Context context) {
		this.appContext = context;
		if (context == null) {
			return false;
		}
		if (pos == null) {
			return false;
		}
		boolean result = pos.setContext(context);

		if (this.context != null && this.context.equals(context)) {
			return result;
		}
		this.context = context;

		return result;
	}

	/**
	 * define the communication mode
	 *
	 */
	public enum CommunicationMode {
		/**
		 * Only UART makes setPosMode create a port and return true.
		 */
		UART, UNKNOW,
		;
	}

	/**
	 * Static, so it is shared by every caller of the singleton.
	 */
	private static CommunicationMode communicationMode = CommunicationMode.UNKNOW;

	/**
	 * Records the mode even when it is not UART; for any other mode no port is created and false
	 * is returned, which makes getInstance(UNKNOW) answer null although the singleton exists.
	 */
	public boolean setPosMode(CommunicationMode commnicationMode) {
		PrintLog.debug("[QPOSService]->setPosMode");
		boolean result = false;
		instance.setCommunicationMode(commnicationMode);
		if (CommunicationMode.UART == commnicationMode) {
				instance.initUart();
				result = true;
				PrintLog.debug("setPosMode: this.context: " + context);
		}
		return result;
	}

	protected static CommunicationMode getCommunicationMode() {
		return communicationMode;
	}

	protected void setCommunicationMode(CommunicationMode commnicationMode) {
		QPOSPrintService.communicationMode = commnicationMode;
	}

	/**
	 * Created lazily without locking by either getInstance; the constructor is private, so this is
	 * the single service object.
	 */
	private static QPOSPrintService instance = null;

	/**
	 * Applies the mode on every call, so calling it again with UART fetches the port from
	 * PrinterFactory again and clears posExistFlag.
	 */
	public static QPOSPrintService getInstance(CommunicationMode commnicationMode) {
		if (instance == null) {
			PrintLog.debug("[QPOSService] qposService getInstance() == null");
			instance = new QPOSPrintService();
		}

		PrintLog.debug("getInstance: " + commnicationMode);
		PrintLog.debug("qposService: " + instance);
		boolean result = instance.setPosMode(commnicationMode);
		if (!result) {
			return null;
		}
		return instance;
	}
	/**
	 * Creates the singleton without setting a mode, so pos stays null until setPosMode(UART) runs.
	 */
	public static QPOSPrintService getInstance() {
		if (instance == null) {
			PrintLog.debug("[QPOSService] qposService getInstance() == null");
			instance = new QPOSPrintService();
		}

		return instance;
	}
	/**
	 * Returns null before either getInstance has run.
	 */
	public static QPOSPrintService getQposService() {
		return instance;
	}

	private QPOSPrintService() {
		initPrinterEngine();
	}

	/**
	 * printer engine
	 */
	private Mp600Printer printEngine;

	/**
	 * Mp600Printer is fetched as its own singleton and given this service; every MP600/D60 command
	 * goes through it in doPrint.
	 */
	private void initPrinterEngine() {
		printEngine = Mp600Printer.getInstance();
		printEngine.setPrintService(this);
	}

	/**
	 * posExistFlag stays false until openUart or onRequestQposConnected reports the device
	 * present.
	 */
	private void initUart() {
		PrintLog.debug("[QPOSService] initUart:            ");
		pos = PrinterFactory.getInstance();
		PrintLog.debug("[QPOSService] initUart:            " + pos);
		setPosExistFlag(false);
	}

	/**
	 * context is what printTextAsBitmap passes to the renderer; appContext is only stored.
	 */
	private Context context;
	private Context appContext;

	protected Context getContext() {
		return context;
	}

	/**
	 * Lets a print go ahead unless the instance or listener is missing, or a running disconnect
	 * ends in UNKNOW. While DISCONNECTING it polls the state without sleeping until another thread
	 * sets DISCONNECTED (true) or UNKNOW (error, false).
	 */
	private boolean checkReadyToPrint() {
		PrintLog.info("QPOSService isPosExistFlag");

		if (instance == null) {
			Log.i("POS_SDK", "[QPOSService] QPOSService is null");
			onError(Error.UNKNOWN);
			return false;
		}
		// Created here so that onError and the result callbacks have a handler to post through.
		if (handler == null) {
			handler = new Handler();
		}
		if (listener == null) {
			Log.i("POS_SDK", "[QPOSService] QPOSServiceListener is null");
			onError(Error.UNKNOWN);
			return false;
		}
		PrintLog.e("disconnectState = " + disconnectState);

		if (disconnectState == DisconnectState.DISCONNECTING) {
			// wait until the running disconnect has finished
			do {
				if (disconnectState == DisconnectState.DISCONNECTED) {
					return true;
				}
			} while (disconnectState != DisconnectState.UNKNOW);
			onError(Error.UNKNOWN);
			return false;
		}

		return true;
	}

	/**
	 * Runs the requests one at a time in the order they come: two at once would open and close
	 * the port under each other, and queued images would print out of order.
	 */
	private final ExecutorService dispatcher = Executors.newSingleThreadExecutor();

	/**
	 * pendingMessage is set again here although runBusinessMode has just set it; handleMessage
	 * acts on PID_300126 and ignores any other value.
	 */
	private void dispatchMessage(final int message) {
		// Each dispatch runs on the dispatcher's thread, so doPrint and the connect attempts in
		// open(int) never block the caller.
		setPendingMessage(message);
		// The request is taken now: the worker sets the fields for its next image at once.
		final String[] request = {currentPrintState, printWidth, printHeight, printData};
		dispatcher.execute(new Runnable() {
			@Override
			public void run() {
				handleMessage(message, request);
			}
		});
	}

	/**
	 * Reported through onError; every value except DEVICE_BUSY also stops printing and disconnects
	 * first.
	 */
	public enum Error {
		TIMEOUT, CMD_TIMEOUT, CMD_NOT_AVAILABLE, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, PRINTER_CLASS_NULL,ACTION_PRINTER_NULL,INTERFACE_ERROR;
	}

	/**
	 * True once a connection is reported; it gates the TIMEOUT error in checkCmdId and the answer
	 * of resetPosStatus.
	 */
	private boolean posExistFlag = false;

	public void setPosExistFlag(boolean posExistFlag) {
		this.posExistFlag = posExistFlag;
	}

	private int pendingMessage = 0;

	private void setPendingMessage(int cmd) {
		pendingMessage = cmd;
	}

	/**
	 * count is used only when pos is null; otherwise the port's getConnectCount sets the number of
	 * attempts. Each failed attempt calls pos.destroy() and waits one second when more than one
	 * attempt is allowed, and an exception ends the loop at once. With getConnectCount 3 and a
	 * port that answers on the second try, i=0 fails, destroys and sleeps, then i=1 succeeds and
	 * breaks.
	 */
	private boolean open(int count) {
		boolean result = false;
		int connectCount = count;

		if (pos != null) {
			connectCount = pos.getConnectCount();

		}

		for (int i = 0; i < connectCount; i++) {
			try {
				if (pos == null) {
					break;
				}
				PrintLog.debug("connect (i): " + i);

				pos.setWhatConnectCount(i);
				result = pos.isConnected();
			} catch (Exception exception) {
				PrintLog.debug("open exception" + exception.toString());
				result = false;
				break;
			}
			if (result) {
				break;
			}
			pos.destroy();
			if (connectCount > 1) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
		// Failure hands over to onNoQposDetected, which reconnects with an empty address and marks
		// the device absent.
		if (!result) {
			onNoQposDetected();
			PrintLog.debug("bollean open false");

		}
		return result;
	}

	/**
	 * UNKNOW after a reset; checkReadyToPrint and runBusinessMode wait while it is DISCONNECTING.
	 */
	private enum DisconnectState {
		UNKNOW, DISCONNECTING, DISCONNECTED
	}

	private DisconnectState disconnectState = DisconnectState.UNKNOW;

	/**
	 * Moves the state through DISCONNECTING to DISCONNECTED. The port is closed only after
	 * closeDevice has set closeRequested, so until then the callbacks that call this only change
	 * the state. Exceptions from close are swallowed, so the state still reaches DISCONNECTED.
	 */
	protected void disconnect(String reason) {
		PrintLog.info("<<<<<<<<<<<<disConnect start: " + reason);
		disconnectState = DisconnectState.DISCONNECTING;
		try {
			if (pos != null) {
				if (closeRequested) {
					pos.close();
				}
			}
		} catch (Exception exception) {
		}
		disconnectState = DisconnectState.DISCONNECTED;
	}



	/**
	 * Set by closeDevice and not cleared anywhere in this class, so from then on every disconnect
	 * closes the port.
	 */
	private boolean closeRequested = false;

	public void closeDevice() {
		closeRequested = true;
		disconnect("closeDevice");
	}

	/**
	 * Waits 100 ms, probes the port through open and then disconnects, returning whether the probe
	 * connected; an exception gives false.
	 */
	private boolean exit() {
		boolean result = false;
		try {
			Thread.sleep(100);
			result = open(1);

			if (result) {
				for (int i = 0; i < 1; i++) {
					if (result) {
						break;
					}
				}
			}
		} catch (Exception localException) {
		}

		disconnect("exit disConnect() 2");

		return result;
	}

	/**
	 * Runs on the dispatcher thread. When open fails nothing is sent, and the failure is left to
	 * onNoQposDetected; otherwise the port and every request value go to the engine.
	 */
	private void doPrint(int timeout, String currentPrintState, String printWidth, String printHeight, String printData,
							   String densityCommand, String densityLevel, String speedCommand, String speedLevel, String temperatureCommand,
							   String temperatureValue, String voltageCommand, String voltageValue, String statusCommand, String statusValue) {
		if(!open(1)){
			return;
		}
		PrintLog.verbose("ddd doPrint==="+currentPrintState);

		printEngine.sendPrintCommand(pos, timeout, currentPrintState, printWidth, printHeight, printData, densityCommand, densityLevel, speedCommand, speedLevel, temperatureCommand, temperatureValue, voltageCommand, voltageValue, statusCommand, statusValue);
	}

	/**
	 * When true, the next onRequestQposDisconnected is swallowed and the flag cleared.
	 */
	private boolean ignoreDisconnect = false;

	/**
	 * Disconnects in both branches. A null response means no reply: TIMEOUT is raised only when
	 * the device was known present and no reset is running, and false is returned. A non-null
	 * response returns true even when its id maps to CMD_TIMEOUT (CMD_ACK) or CMD_NOT_AVAILABLE
	 * (CMD_QUERY or CMD_NONE); other ids raise nothing.
	 */
	public boolean checkCmdId(ResponsePacket response) {
		boolean result = true;
		PrintLog.e("check cmdid");
		if (response == null) {
			PrintLog.info("QPOSService checkCmdId disConnect() uc == null");

			disconnect("checkCmdId disConnect() uc == null");
			if (resetState != ResetState.RESETING) {

				if (posExistFlag) {
					PrintLog.debug("============== onError(Error.TIMEOUT);");

					onError(Error.TIMEOUT);
				}
			}
			result =false;
		} else {
			disconnect("checkCmdId disConnect()222");
			if (response.getCmdID() == CommandCodes.CMD_ACK) {
				onError(Error.CMD_TIMEOUT);
			} else if (response.getCmdID() == CommandCodes.CMD_QUERY) {
				onError(Error.CMD_NOT_AVAILABLE);
			}else if (response.getCmdID() == CommandCodes.CMD_NONE) {
				onError(Error.CMD_NOT_AVAILABLE);
			}
		}
		return result;
	}


	/**
	 * Clears the disconnect and reset states so the next print is not held up; returns false in
	 * every case.
	 */
	public boolean resetQPOS() {
		boolean result = false;
		if (instance == null)
			return result;
		result = false;
		disconnectState = DisconnectState.UNKNOW;
		resetState = ResetState.INIT;
		return result;
	}
	/**
	 * Clears the same states, then returns true when no device is known present and false when one
	 * is or when there is no instance.
	 */
	public boolean resetPosStatus() {
		PrintLog.debug("QPOSService resetPosStatus");

		boolean result = false;

		if (instance == null) {
			return result;
		}

		disconnectState = DisconnectState.UNKNOW;
		resetState = ResetState.INIT;

		if (posExistFlag) {
		} else {
			return true;
		}

		return result;
	}

	private enum BusinessMode {
		BusinessMode_DO_OPERATION_PRINT;
	}

	private void runBusinessMode(BusinessMode mode) {
		PrintLog.debug("BusinessPrintMode: " + mode);
		// Polls every 10 ms; the counter ends the wait after 201 checks, about 2 s, and the
		// request then goes on even if the state is still DISCONNECTING. Reaching UNKNOW during
		// the wait raises UNKNOWN instead.
		if (disconnectState == DisconnectState.DISCONNECTING) {
			int count = 0;
			do {
				if (disconnectState == DisconnectState.DISCONNECTED) {
					break;
				}
				if (disconnectState == DisconnectState.UNKNOW) {
					onError(Error.UNKNOWN);
					return;
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			} while (count++ != 200);
		}

		// A reset in progress refuses the request with DEVICE_BUSY, which onError reports without
		// stopping the print or disconnecting.
		if (resetState == ResetState.RESETING) {
			PrintLog.debug("onDoTrade" + resetState.toString());
			onError(Error.DEVICE_BUSY);
			return;
		}
		resetState = ResetState.INIT;
		switch (mode) {
			case BusinessMode_DO_OPERATION_PRINT:
				setPendingMessage(ProductIds.PID_300126);
				break;
			default:
				break;
		}
		dispatchMessage(pendingMessage);

	}

	/**
	 * Reads the first character of a sysfs node, or "0" when the node is missing.
	 */
	public static String d20CtsStateRead() {

		String path = "/sys/devices/platform/charger/sp_uart_cts_state";

		return readSysFile(path);
	}

	/**
	 * While true, stopPrint on MP600/D60 returns at once, so the stop inside onError leaves the
	 * queue and the printer alone.
	 */
	public void setPrintFlag(boolean printFlag) {
		this.printFlag = printFlag;
	}

	public static String d20RstRead() {
		return readSysFile("/sys/devices/platform/charger/sp_rst");
	}

	protected PowerManager.WakeLock wakeLock;
	private static final String SDK_VERSION = "1.0.0";
	/**
	 * Writes flag to the reset node as decimal text; failures are only printed.
	 */
	public static void d20Rst(int flag) {
		String path = "/sys/devices/platform/charger/sp_rst";
		writeSysFile(path, flag);
	}

	/**
	 * Overwrites the file with the decimal text of value, so 1 becomes "1". Failures are printed
	 * and not passed on, so callers cannot tell whether the write happened.
	 */
	private static void writeSysFile(String path, int value) {

		try {
			File file = new File(path);
			FileWriter fw = new FileWriter(file);
			fw.write(String.valueOf(value));
			fw.flush();
			fw.close();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Reads in 5-character chunks, keeps only the last chunk and returns its first character:
	 * "1\n" gives "1", while the 7-character content "abcdefg" reads as "abcde" then "fg" and
	 * gives "f". A missing file gives "0", and an error after a chunk was read keeps that chunk.
	 */
	private static String readSysFile(String path) {

		String ch = "0";
		try {
			File file = new File(path);
			if (file == null || !file.exists()) {
				return "0";
			}
			FileReader fw = new FileReader(file);


			char[] buf = new char[5];
			int len = 0;
			while ((len = fw.read(buf)) != -1) {
				ch = new String(buf, 0, len);
			}

			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		PrintLog.verbose("ch111 = " + ch);


		return ch.substring(0, 1);
	}

	/**
	 * RESETING refuses new requests with DEVICE_BUSY and keeps checkCmdId from raising TIMEOUT.
	 */
	protected enum ResetState {
		INIT, RESETING, RESETED
	}

	protected ResetState resetState = ResetState.INIT;

	/**
	 * The state string is the request kind: the worker uses "0x01" for images, stopPrint uses
	 * "0x02", which also sets stopRequested, and the parameter methods use "0x03". timeout goes
	 * into a field that handleMessage reads on the dispatcher thread, not into the snapshot.
	 */
	private void print(int timeout, String printState) {
		PrintLog.info("QPOSService print" + printState);
		if (printState.equals("0x02")) {
			stopRequested = true;
		} else {
			stopRequested = false;
		}
		this.timeout = timeout;
		this.currentPrintState = printState;
		if (!checkReadyToPrint()) {
			return;
		}
		runBusinessMode(BusinessMode.BusinessMode_DO_OPERATION_PRINT);

	}

	/**
	 * Destroys the port's connection; pos must exist.
	 */
	public void release() {
		pos.destroy();
	}

	public static String getSdkVersion() {
		return SDK_VERSION;
	}

	/**
	 * An exception from doPrint or the engine is caught here and turned into a disconnect and an
	 * UNKNOWN error.
	 */
	private void handleMessage(int message, String[] request) {
		switch (message) {
			case ProductIds.PID_300126: {

				try {
					doPrint(timeout, request[0], request[1], request[2], request[3], densityCommand, densityLevel, speedCommand, speedLevel, temperatureCommand, temperatureValue, voltageCommand, voltageValue, statusCommand, statusValue);
				} catch (Exception e) {
					disconnect("MSG_OPERATE_PRINT");

					onError(Error.UNKNOWN);
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Last timeout passed to print; every caller in this class passes 5.
	 */
	private int timeout = 5;
	/**
	 * True after a stop request and false after any other request.
	 */
	boolean stopRequested = false;

	/**
	 * Marks the device present and settles the disconnect state before telling the listener. The
	 * posted runnable sleeps 500 ms first, which holds the handler's thread for that time.
	 */
	protected void onRequestQposConnected() {
		PrintLog.debug("onRequestQposConnected");
		setPosExistFlag(true);
		disconnect("onRequestQposConnected");
		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					listener.onRequestQposConnected();
				} else {
					Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
				}
			}
		});
	}

	/**
	 * The listener hears of it 500 ms later through postDelayed.
	 */
	protected void onRequestQposDisconnected() {
		if (ignoreDisconnect) {
			ignoreDisconnect = false;
			return;
		}
		PrintLog.debug("onRequestQposDisconnected");
		setPosExistFlag(false);
		if (handler == null) {
			return;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRequestQposDisconnected();
				} else {
					Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
				}
			}
		}, 500);
	}

	/**
	 * Reached when open fails: asks the port to connect with an empty address and marks the device
	 * absent; the listener is not told anything here.
	 */
	protected void onNoQposDetected() {
		PrintLog.debug("onRequestNoQposDetected");
		if (instance == null) {
			return;
		}

		pos.connect("");
		setPosExistFlag(false);
		if (handler == null) {
			return;
		}

	}

	/**
	 * The daemon is not bound, or another app holds the port.
	 */
	protected void onServiceUnavailable() {
		// DEVICE_BUSY, so onError neither stops printing nor disconnects.
		onError(Error.DEVICE_BUSY);
	}

	/**
	 * onError and the result callbacks post through it without a null check, so initListener or
	 * checkReadyToPrint must have set it before any of them runs.
	 */
	protected Handler handler;

	/**
	 * For other errors, stopPrint on MP600/D60 drops the queue and dispatches a stop request
	 * unless printFlag is set, and the disconnect state is then settled before the error is
	 * posted.
	 */
	public void onError(final Error errorState) {
		if (errorState != Error.DEVICE_BUSY) {
			stopPrint();
			disconnect("onError" + errorState.toString());
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(errorState);
				}
			}
		});
	}

	/**
	 * Settles the disconnect state before posting, so the next checkReadyToPrint finds
	 * DISCONNECTED and goes straight on.
	 */
	public void onQposReturnPrintResult(final boolean isSuccess,final String status){
		disconnect("onQposReturnPrintResult");
		handler.post(new Runnable() {
					 @Override
					 public void run() {
						 if (listener != null) {
							 listener.onQposReturnPrintResult(isSuccess,status);
						 }
					 }
				 });
	}

	/**
	 * Same order as the print result: state first, then the listener on the handler's thread with
	 * the captured final arguments.
	 */
	public void onQposReturnPrintDensityResult(final boolean isSuccess,final String density){
		disconnect("onQposReturnPrintDensityResult");
		handler.post(new Runnable() {
			 @Override
			 public void run() {
				 if (listener != null) {
					 listener.onQposReturnPrintDensityResult(isSuccess,density);
				 }
			 }
		 });
	}

	/**
	 * Same order as the print result callback.
	 */
	public void onQposReturnPrintSpeedResult(final boolean isSuccess,final String status){
		disconnect("onQposReturnPrintSpeedResult");
		handler.post(new Runnable() {
			 @Override
			 public void run() {
				 if (listener != null) {
					 listener.onQposReturnPrintSpeedResult(isSuccess,status);
				 }
			 }
		 });
	}

	/**
	 * Same order as the print result callback.
	 */
	public void onQposReturnPrintTemperatureResult(final boolean isSuccess,final String status){
		disconnect("onQposReturnPrintTemperatureResult");
		handler.post(new Runnable() {
			 @Override
			 public void run() {
				 if (listener != null) {
					 listener.onQposReturnPrintTemperatureResult(isSuccess, status);
				 }
			 }
		 });
	}

	/**
	 * Same order as the print result callback.
	 */
	public void onQposReturnPrintVoltageResult(final boolean isSuccess,final String status){
		disconnect("onQposReturnPrintVoltageResult");
		handler.post(new Runnable() {
			 @Override
			 public void run() {
				 if (listener != null) {
					 listener.onQposReturnPrintVoltageResult(isSuccess,status);
				 }
			 }
		 });
	}


	/**
	 * Same order as the print result callback.
	 */
	public void onQposReturnPrintStateResult(final boolean isSuccess,final String status) {
		disconnect("onQposReturnPrintStateResult");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onQposReturnPrintStateResult(isSuccess,status);
				}
			}
		});
	}

	/**
	 * Probes the port once: a live port marks the device present and reports connected; any other
	 * outcome, including no port, reports disconnected.
	 */
	public void openUart() {
		if(pos != null){
			boolean ispos = pos.isConnected();
			setPosExistFlag(ispos);
			if(ispos){
				onRequestQposConnected();
				return;
			}
		}
		onRequestQposDisconnected();
	}

	/**
	 * Closes the port directly rather than through disconnect, so closeRequested is not involved,
	 * then marks the state DISCONNECTED and reports it after 500 ms.
	 */
	public void closeUart() {
		if(pos != null){
			pos.close();
		}
		setPosExistFlag(false);
		disconnectState = DisconnectState.DISCONNECTED;
		onRequestQposDisconnected();
	}
	/**
	 * Read by stopPrint; set through setPrintFlag.
	 */
	protected boolean printFlag;

	/**
	 * Stores the address and asks the port to connect to it at once.
	 */
	public void setDeviceAddress(String deviceAddress){
		this.deviceAddress = deviceAddress;
		pos.connect(deviceAddress);
	}

	/**
	 * On MP600/D60 it probes the port through isConnected and ignores the answer; other models get
	 * INTERFACE_ERROR.
	 */
	public void open() {
		if(isModelMatch(PrinterModels.MODEL_MP600_LOWER,PrinterModels.MODEL_MP600)||
				isModelMatch(PrinterModels.MODEL_D60,PrinterModels.MODEL_D60) ){
			pos.isConnected();
		}else{
			onError(Error.INTERFACE_ERROR);
		}
	}

	public void close(){

		pos.close();

	}

	/**
	 * Sets a print style option. On MP600/D60 models key 100 sets the alignment,
	 * 101 the text size and 105 the text style.
	 * @param index
	 * @param typeface
	 */
	public void setPrintStyle(int index, int typeface) {
		// For MP600/D60, key 105 keeps styles 1, 2 and 3 and maps anything else to 0, so (105, 7)
		// gives 0; key 102 and unlisted keys change nothing. Models outside MP5801, MP600, D60 and
		// D30 get no error.
		if (mp5801Model) {
			PrinterManager printClassService = PrinterManager.getInstance();
			if(printClassService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return;
			}
			printClassService.setPrintStyle(index,typeface);
		}else if(isModelMatch(PrinterModels.MODEL_MP600_LOWER,PrinterModels.MODEL_MP600)||
				isModelMatch(PrinterModels.MODEL_D60,PrinterModels.MODEL_D60)) {

			if(index == 100){
				textAlign = typeface;
			}else if(index == 105){
				if (typeface == 1) {
					textStyle = 1;
				}else if (typeface == 3) {
					textStyle = 3;
				}else if (typeface == 2) {
					textStyle = 2;
				}else {
					textStyle = 0;
				}
			}else if(index == 102){

			}else if(index == 101){
				textSize = typeface;
			}
		}else if(isModelMatch(PrinterModels.MODEL_D30_LOWER,PrinterModels.MODEL_D30)){
			ActionPrintHelper actionPrinterService = ActionPrintHelper.getInstance();
			if(actionPrinterService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return;
			}
			actionPrinterService.setPrintStyle(index, typeface);
		}
	}

	/**
	 * Like setPrintStyle(int, int), also setting the font file used to draw text.
	 * @param index
	 * @param typeface
	 */
	public void setPrintStyle(int index, int typeface,String filepath) {
		// The font path is stored for any key, even 102 or an unlisted one. Every other model,
		// MP5801 included, gets INTERFACE_ERROR.
		if(isModelMatch(PrinterModels.MODEL_MP600_LOWER,PrinterModels.MODEL_MP600)||
				isModelMatch(PrinterModels.MODEL_D60,PrinterModels.MODEL_D60)) {
			this.fontPath = filepath;
			if(index == 100){
				textAlign = typeface;
			}else if(index == 105){
				if (typeface == 1) {
					textStyle = 1;
				}else if (typeface == 3) {
					textStyle = 3;
				}else if (typeface == 2) {
					textStyle = 2;
				}else {
					textStyle = 0;
				}
			}else if(index == 102){

			}else if(index == 101){
				textSize = typeface;
			}
		}else{
			onError(Error.INTERFACE_ERROR);
		}
	}







	/**
	 * for MP5801
	 */
	public void setPrintClass(PrinterClass mPrinterClass) {
		// Hands the printer class to PrinterManager without a model check.
		PrinterManager printClassService = PrinterManager.getInstance();

		printClassService.setPrintClass(mPrinterClass);

	}

	/**
	 * true sends the shared calls to PrinterManager ahead of the Build.MODEL checks.
	 */
	public void setDeviceModel(boolean model){
		mp5801Model = model;
	}
	/**
	 * Hands the printer to the D30 helper without a model check.
	 */
	public void setActionPrinter(ActionPrinter actionPrinter){
		ActionPrintHelper actionPrinterService = ActionPrintHelper.getInstance();
		actionPrinterService.setActionPrinter(actionPrinter);
	}
	/**
	 * On MP600/D60 the text becomes a bitmap in the queue, so the call returns before anything
	 * prints; MP5801 and D30 hand the text to their helpers. Other models do nothing.
	 */
	public void printText(String text) {
		if (mp5801Model) {
			PrinterManager printClassService = PrinterManager.getInstance();
			if(printClassService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return;
			}
			printClassService.printText(text);
		}else if(isModelMatch(PrinterModels.MODEL_MP600_LOWER,PrinterModels.MODEL_MP600)||
				isModelMatch(PrinterModels.MODEL_D60,PrinterModels.MODEL_D60)) {
			printTextAsBitmap(BitmapRenderer.PRINT_WIDTH,text);
		}else if(isModelMatch(PrinterModels.MODEL_D30_LOWER,PrinterModels.MODEL_D30)){
			ActionPrintHelper actionPrinterService = ActionPrintHelper.getInstance();
			if(actionPrinterService == null){
				onError(Error.ACTION_PRINTER_NULL);
				return;
			}
			actionPrinterService.printText(text);
		}



	}

	/**
	 * Images waiting for the worker, oldest first; guarded by this. null counts as empty, and
	 * stopPrint drops it by setting null, so the adders create a new list.
	 */
	List<PrintImage> printQueue;

	/**
	 * Models other than MP5801, MP600 and D60 are ignored; the D30 bitmap path is the two-argument
	 * overload.
	 */
	public void printBitmap(Bitmap bitmap) {
		if (mp5801Model) {
			PrinterManager printClassService = PrinterManager.getInstance();
			if(printClassService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return;
			}
			printClassService.printBitmap(bitmap);
		}else if(isModelMatch(PrinterModels.MODEL_MP600_LOWER,PrinterModels.MODEL_MP600)||
				isModelMatch(PrinterModels.MODEL_D60,PrinterModels.MODEL_D60)) {

			// Images are sent at a fixed width of 384 whatever the bitmap's own width; only the
			// height comes from the bitmap.
			// Locals: only the worker sets the fields, from the image it takes.
			String printWidth = ByteUtils.bytesToHexString(ByteUtils.intToBytes(BitmapRenderer.PRINT_WIDTH));
			String printHeight = ByteUtils.bytesToHexString(ByteUtils.intToBytes(bitmap.getHeight()));

			byte[] printImageData = BitmapRenderer.bitmapToBytes(bitmap);
			String printData = ByteUtils.bytesToHexString(printImageData);
			PrintImage printImage = new PrintImage(printWidth,printHeight,printData);
			synchronized (this) {
				if(printQueue == null)
					printQueue = new ArrayList<>();
				printQueue.add(printImage);
			}
			// The worker loop has no exit of its own, so once started it stays alive and later
			// calls skip start.
			if (!thread.isAlive()) {
				thread.start();
			}

		}
	}


	/**
	 * Takes images one at a time, oldest first. With nothing queued, or while printPaused is true,
	 * it rechecks once a second, so a new image can wait up to a second before it is sent.
	 */
	Thread thread = new Thread() {
		@Override
		public void run() {
			while (true) {
				if(printPaused){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					continue;
				}
				// Checked and taken under the lock that stopPrint and the adders hold.
				PrintImage data = null;
				synchronized (QPOSPrintService.this) {
					if (printQueue != null && printQueue.size() > 0) {
						data = printQueue.remove(0);
					}
				}
				if (data == null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					continue;
				}
				printWidth = data.getWidth();
				printHeight = data.getHeight();
				printData = data.getImageData();
				print(5,"0x01");
			}
		}
	};
	boolean printPaused = false;

	/**
	 * Barcodes reach MP600/D60 as ordinary images; other models are ignored.
	 */
	public void printBarCode(Bitmap bitmap){
		if(isModelMatch(PrinterModels.MODEL_MP600_LOWER,PrinterModels.MODEL_MP600)||
				isModelMatch(PrinterModels.MODEL_D60,PrinterModels.MODEL_D60)){
			printBitmap(bitmap);
		}
	}
	/**
	 * On MP600/D60 the QR code is queued as an ordinary image.
	 */
	public void printQRCode(Bitmap bitmap) {
		if (mp5801Model) {
			PrinterManager printClassService = PrinterManager.getInstance();
			if(printClassService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return;
			}
			printClassService.printQRCode(bitmap);
		}else if(isModelMatch(PrinterModels.MODEL_MP600_LOWER,PrinterModels.MODEL_MP600)||
				isModelMatch(PrinterModels.MODEL_D60,PrinterModels.MODEL_D60)) {
			printBitmap(bitmap);
		}

	}

	/**
	 * For MP600/D60 the queue is dropped first so the worker takes nothing more, and the stop
	 * request then runs on the executor after any request already queued there.
	 */
	public void stopPrint() {
		if(isModelMatch(PrinterModels.MODEL_D30_LOWER,PrinterModels.MODEL_D30)){
			ActionPrintHelper actionPrinterService = ActionPrintHelper.getInstance();
			if(actionPrinterService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return;
			}
			actionPrinterService.stopPrint();

		}else if(isModelMatch(PrinterModels.MODEL_MP600_LOWER,PrinterModels.MODEL_MP600)||
				isModelMatch(PrinterModels.MODEL_D60,PrinterModels.MODEL_D60)) {
			if(printFlag){
				return;
			}
			synchronized (this) {
				printQueue = null;
			}
			print(5,"0x02");
		}
	}

	/**
	 * Marks density for reading and dispatches a "0x03" request; other command codes set earlier
	 * travel in the same request.
	 */
	public void getPrintDensity() {
		densityCommand = "01";
		print(5,"0x03");
	}

	/**
	 * Only stores the level and the set command; nothing is sent until a get method dispatches a
	 * "0x03" request that carries them.
	 */
	public void setPrintDensity(int density) {
		densityLevel =  ByteUtils.intToHexString(density);
		densityCommand = "02";

	}

	/**
	 * Marks speed for reading and dispatches a "0x03" request.
	 */
	public void getPrintSpeed() {
		speedCommand = "01";
		print(5,"0x03");
	}

	/**
	 * Stored like setPrintDensity and sent with the next "0x03" request.
	 */
	public void setPrintSpeed(int speed) {
		speedCommand = "02";
		speedLevel =  ByteUtils.intToHexString(speed);
	}

	/**
	 * Marks temperature for reading and dispatches a "0x03" request.
	 */
	public void getPrintTemperature() {
		temperatureCommand = "01";
		print(5,"0x03");
	}

	/**
	 * Marks voltage for reading and dispatches a "0x03" request.
	 */
	public void getPrintVoltage() {
		voltageCommand = "01";
		print(5, "0x03");
	}

	/**
	 * Marks status for reading and dispatches a "0x03" request.
	 */
	public void getPrinterStatus() {
		statusCommand = "01";
		print(5,"0x03");
	}

	/**
	 * D30 only; other models get INTERFACE_ERROR.
	 */
	public void setParameter(int density, int speed){
		if(isModelMatch(PrinterModels.MODEL_D30_LOWER,PrinterModels.MODEL_D30)){
			ActionPrintHelper actionPrinterService = ActionPrintHelper.getInstance();
			if(actionPrinterService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return;
			}
			actionPrinterService.setParameter(density, speed);
		}
		else{

			onError(Error.INTERFACE_ERROR);
		}
	}


	/**
	 * Add lines to the printing
	 * @param lineCount
	 */
	public void setLineFeed(int lineCount)	{
		// D30 only; other models get INTERFACE_ERROR.
		if(isModelMatch(PrinterModels.MODEL_D30_LOWER,PrinterModels.MODEL_D30)){
			ActionPrintHelper actionPrinterService = ActionPrintHelper.getInstance();
			if(actionPrinterService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return;
			}
			actionPrinterService.setLineFeed(lineCount);
		}else{
			onError(Error.INTERFACE_ERROR);
		}
	}

	/**
	 * Passes the callbacks to the D30 helper's printWithResult; other models get INTERFACE_ERROR.
	 */
	public void setReturnPrintState(OnReturnPrintResultState onReturnPrintResultState){
		if(isModelMatch(PrinterModels.MODEL_D30_LOWER,PrinterModels.MODEL_D30)){
			ActionPrintHelper actionPrinterService = ActionPrintHelper.getInstance();
			if(actionPrinterService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return;
			}
			actionPrinterService.printWithResult(onReturnPrintResultState);
		}else{
			onError(Error.INTERFACE_ERROR);
		}
	}


	/**
	 * Goes to the D30 helper with no model check.
	 */
	public void printBitmap(Bitmap bitmap,int imagegraythreshold){
		ActionPrintHelper actionPrinterService = ActionPrintHelper.getInstance();
		if(actionPrinterService == null){
			onError(Error.ACTION_PRINTER_NULL);
			return;
		}
		actionPrinterService.printBitmap(bitmap,imagegraythreshold);
	}

	/**
	 * Goes to the D30 helper with no model check.
	 */
	public void printBarCode(String printText,String typeface,int linebyte,int height){
		ActionPrintHelper actionPrinterService = ActionPrintHelper.getInstance();
		if(actionPrinterService == null){
			onError(Error.ACTION_PRINTER_NULL);
			return;
		}
		actionPrinterService.printBarCode(printText,typeface,linebyte,height);
	}

	/**
	 * Goes to the D30 helper with no model check.
	 */
	public void printQRCode(String printText,String typeface,int linebyte,String level){
		ActionPrintHelper actionPrinterService = ActionPrintHelper.getInstance();
		if(actionPrinterService == null){
			onError(Error.ACTION_PRINTER_NULL);
			return;
		}
		actionPrinterService.printQRCode(printText,typeface,linebyte,level);
	}

	/**
	 * Goes to PrinterManager with no model check.
	 */
	public void printBarCode(String content){
		PrinterManager printClassService = PrinterManager.getInstance();
		if(printClassService == null){
			onError(Error.PRINTER_CLASS_NULL);
			return;
		}
		printClassService.printBarCode(content);
	}
	/**
	 * MP5801 only; other models get INTERFACE_ERROR.
	 */
	public void open(Context context) {
		if (mp5801Model) {
			PrinterManager printClassService = PrinterManager.getInstance();
			if(printClassService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return;
			}
			printClassService.open(context);
		}else{
			onError(Error.INTERFACE_ERROR);
		}
	}

	/**
	 * Returns PrinterManager's answer on MP5801; other models get INTERFACE_ERROR and false.
	 */
	public boolean synConnect(String deviceAddress, int timeout) {
		if (mp5801Model){
			PrinterManager printClassService = PrinterManager.getInstance();
			if(printClassService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return false;
			}
			return printClassService.synConnect(deviceAddress, timeout);
		}
		onError(Error.INTERFACE_ERROR);
		return false;
	}
	/**
	 * MP5801 only; other models get INTERFACE_ERROR.
	 */
	public void connect(String deviceAddress) {
		if (mp5801Model){
			PrinterManager printClassService = PrinterManager.getInstance();
			if(printClassService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return;
			}
			printClassService.connect(deviceAddress);
		}else{
			onError(Error.INTERFACE_ERROR);
		}
	}

	/**
	 * MP5801 only; other models get INTERFACE_ERROR.
	 */
	public void scan() {
		if (mp5801Model){
			PrinterManager printClassService = PrinterManager.getInstance();
			if(printClassService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return;
			}
			printClassService.scan();
		}else{
			onError(Error.INTERFACE_ERROR);
		}

	}


	/**
	 * MP5801 only; other models get INTERFACE_ERROR.
	 */
	public void stopScan() {
		if (mp5801Model){
			PrinterManager printClassService = PrinterManager.getInstance();
			if(printClassService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return;
			}
			printClassService.stopScan();
		}else{
			onError(Error.INTERFACE_ERROR);
		}

	}



	/**
	 * Returns null after INTERFACE_ERROR on other models.
	 */
	public List<Device> getDeviceList() {
		if (mp5801Model){
			PrinterManager printClassService = PrinterManager.getInstance();
			if(printClassService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return null;
			}
			return printClassService.getDeviceList();
		}else{
			onError(Error.INTERFACE_ERROR);
		}
		return null;
	}

	/**
	 * Unlike the other MP5801 calls, other models get null with no error.
	 */
	public Hashtable<String, String> getMP5801PrinterStatus() {
		if (mp5801Model){
			PrinterManager printClassService = PrinterManager.getInstance();
			if(printClassService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return null;
			}
			return printClassService.getPrinterStatus();
		}
		return null;
	}

	/**
	 * Returns PrinterManager's answer on MP5801, otherwise false after INTERFACE_ERROR.
	 */
	public boolean close(Context context) {
		if (mp5801Model){
			PrinterManager printClassService = PrinterManager.getInstance();
			if(printClassService == null){
				onError(Error.PRINTER_CLASS_NULL);
				return false;
			}
			return printClassService.close(context);
		}else{
			onError(Error.INTERFACE_ERROR);
		}
		return false;

	}


	/**
	 * 打印文本
	 *
	 * @param text
	 */
	private void printTextAsBitmap(int width, String text) {
		// Renders with the current size, alignment, style and font, using the context from
		// setContext. Width, height and pixel data are hex-encoded and queued like printBitmap's
		// images.
		String printWidth = ByteUtils.bytesToHexString(ByteUtils.intToBytes(width));
		// draw bitmap
		Bitmap newBitMap = BitmapRenderer.textToBitmap(text,context,textSize, width,textAlign,textStyle,fontPath);
		String printHeight = ByteUtils.bytesToHexString(ByteUtils.intToBytes(newBitMap.getHeight()));
		PrintLog.e("erer444 =" + printHeight);

		byte[] mDatas = BitmapRenderer.bitmapToBytes(newBitMap);
		String printData = ByteUtils.bytesToHexString(mDatas);
		PrintImage printImage = new PrintImage(printWidth,printHeight,printData);
		synchronized (this) {
			if (printQueue == null) {
				printQueue = new ArrayList<>();
			}
			printQueue.add(printImage);
		}

		if (!thread.isAlive()) {
			thread.start();
		}

	}

	/**
	 * Exact, case-sensitive match of Build.MODEL against either name; the D60 checks pass the same
	 * name twice.
	 */
	private boolean isModelMatch(String model1, String model2) {
		return Build.MODEL.equals(model1)
				|| Build.MODEL.equals(model2);
	}


	/**
	 * Passed to the D30 helper through setReturnPrintState.
	 */
	public interface OnReturnPrintResultState {

		void onPrintStart();/* 打印开始 ;*/

		void onPrintFinish(int index);/* 打印完成 ;*/

		void onPrintError(int index, String error);/* 打印错误 ;*/
	}

}
