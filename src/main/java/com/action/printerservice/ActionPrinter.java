package com.action.printerservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * Thin client for IActionPrinterService. Every print method forwards to mService, so call bind()
 * first and wait for onServiceConnected before using the others. Until then mService is null and
 * any call throws NullPointerException.
 */
public class ActionPrinter {
	private static final String TAG = "ActionPrinter";

	private Context mContext;
	private IActionPrinterService mService;
	private static ActionPrinter sActionPrinter;

	/**
	 * Binding is asynchronous. mService is set only in onServiceConnected and reset to null in
	 * onServiceDisconnected, so it can become null again between calls.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			mService = IActionPrinterService.Stub.asInterface(binder);
		    Log.d(TAG, "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
	    	Log.d(TAG, "onServiceDisconnected");
	    	mService = null;
		}
	};

    public ActionPrinter(Context context) {
		mContext = context;
	}

    /**
     * Lazily created shared instance. Only the context from the first call is kept; later context
     * arguments are ignored.
     */
    public static ActionPrinter getInstance(Context context) {
    	if (sActionPrinter == null) {
    		sActionPrinter = new ActionPrinter(context);
    	}
		return sActionPrinter;
	}

	/**
	 * bind PrinterService manual
	 */
	public void bind() {
		Intent intent = new Intent();
		// Naming the package makes the intent explicit, which bindService requires for service
		// intents on current Android.
		intent.setPackage("com.action.printerservice");
		intent.setAction("com.action.printerservice.ACTION_PRINTER");
		// BIND_AUTO_CREATE starts the service if it is not running. The call returns before the
		// connection exists.
		mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * release bind from PrinterService manual
	 */
	public void unbind() {
		mContext.unbindService(mServiceConnection);
	}

    /**
     * Add text to the print buffer
     */
	public void addText(String text) throws RemoteException {
		mService.addText(text);
	}

    /**
     * Add barcode to the print buffer
     */
	public void add1DBarcode(String content, String format, int width, int height) throws RemoteException {
		mService.add1DBarcode(content, format, width, height);
	}
	
	/**
     * Add 2D barcode to the print buffer
     */
	public void add2DBarcode(String content, String format, int width, String ECC) throws RemoteException {
		mService.add2DBarcode(content, format, width, ECC);
	}

	/**
     * Add bitmap to the print buffer
     * @param bitmap Bitmap to print
     * @param threshold gray threshold for image binarization
     */
	public void addBitmap(Bitmap bitmap, int threshold) throws RemoteException {
		mService.addBitmap(bitmap, threshold);
	}

	/**
     * Add table to the print buffer
     * @param column_text_array each column's text
     * @param column_weight_array each column's width
     * @param column_align_array each column's alignment
     */
	public void addTableRow(String[] column_text_array, int[] column_weight_array, int[] column_align_array) throws RemoteException {
		mService.addTableRow(column_text_array, column_weight_array, column_align_array);
	}

	/**
     * Set text print style
     * @param key style key
     * @param value style value
     */
	public void setPrintStyle(int key, int value) throws RemoteException {
		mService.setPrintStyle(key, value);
	}

    /**
     * Clear data in the print buffer
     */
	public void clearBuffer() throws RemoteException {
		mService.clearBuffer();
	}

	/**
	 * Send command to pos
	 * @param cmd command info
	 */
	public void send(byte[] cmd, IPrinterCallback listener) throws RemoteException {
		// cmd goes to the service unchanged. The outcome comes back through listener, not as a
		// return value.
		mService.send(cmd, listener);
	}

    /**
     * Print and feed paper
     * 
     * @param line the number of lines for paper feed
     */
	public void lineFeed(int line) throws RemoteException {
		mService.lineFeed(line);
	}

    /**
     * Set printer setting parameter
     * @param parameter parameter type
     * @param value parameter value
     */
	public void setParameter(int parameter, int value) throws RemoteException {
		mService.setParameter(parameter, value);
	}

	/**
	 * Get current print height
	 * @return printed height
	 */
	public long getPrintedHeight() throws RemoteException {
		return mService.getPrintedHeight();
	}

	/**
	 * Get current of print paper width
	 * @return printer paper width
	 */
	public int getPrinterPaperWidth() throws RemoteException {
		return mService.getPrinterPaperWidth();
	}

	/**
	 * Get Printer Service Version
	 * @return printer service version
	 */
	public String getPrinterServiceVersion() throws RemoteException {
		return mService.getPrinterServiceVersion();
	}
	
	/**
	 * Do print paper
	 * @param listener print result listener
	 */
	public void print(IPrinterCallback listener) throws RemoteException {
		// Prints whatever has been added to the buffer. The result is reported asynchronously
		// through listener.
		mService.print(listener);
	}

}
