/*
 * Gives the printer service's callback stub empty bodies for start, finish, pause, resume and
 * error, so ActionPrintHelper can override only the events it forwards and still call super.
 */
package com.gardazo.print.d30;

import android.os.RemoteException;

import com.action.printerservice.IPrinterCallback;

public class PrintCallback extends IPrinterCallback.Stub {

    private static final String TAG = "MyPrinterCallback";

    @Override
    public void onPrintStart() throws RemoteException {
    }

    @Override
    public void onPrintFinish(int allPrintLines) throws RemoteException {
    }


    public void onPrintPaused(int allPrintLines) throws RemoteException {
    }

    public void onPrintResumed(int allPrintLines) throws RemoteException {
    }


    @Override
    public void onError(int errCode, String errMsg) throws RemoteException {
    }
}
