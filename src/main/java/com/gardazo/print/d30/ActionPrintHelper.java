/*
 * Wraps an ActionPrinter service binding in a lazily created singleton so receipt content can be
 * queued and printed from anywhere. A caller must first hand in the printer through
 * setActionPrinter; until then every operation returns without doing anything. The content methods
 * replace zero or null arguments with defaults and pass the content to the service.
 * printWithResult is the only method that calls print, and it relays start, finish and error
 * events to the caller's listener. Remote failures are printed and swallowed, except in
 * printWithResult, which reports them to the listener.
 */
package com.gardazo.print.d30;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.action.printerservice.ActionPrinter;
import com.action.printerservice.ErrorCode;
import com.action.printerservice.barcode.Barcode1D;
import com.action.printerservice.barcode.Barcode2D;
import com.gardazo.print.QPOSPrintService;
import com.gardazo.print.PrintLog;

public class ActionPrintHelper {
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    volatile static ActionPrintHelper instance = null;
    ActionPrinter actionPrinter;

    public static ActionPrintHelper getInstance() {
        if (instance == null) {
            synchronized (ActionPrintHelper.class){
                if(instance == null){
                    instance = new ActionPrintHelper();
                }
            }
        }
        return instance;
    }

    public ActionPrinter getActionPrinter() {
        return actionPrinter;
    }

    /**
     * Returns its argument so the call can be used inline; passing null makes every later
     * operation a no-op.
     */
    public ActionPrinter setActionPrinter(ActionPrinter actionPrinter) {
        this.actionPrinter = actionPrinter;
        return actionPrinter;
    }

    public void printText(String billmsg) {
        if (getActionPrinter() == null)
            return;
        try {
            PrintLog.log("mActionPrinter!=null");
            getActionPrinter().addText(billmsg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public void printBitmap(Bitmap bitmap,int imagegraythreshold) {
        if (getActionPrinter() == null)
            return;
        // Zero means no threshold was chosen, so 50 is used; any other value, including a negative
        // one, is passed through unchanged.
        if(imagegraythreshold==0){
            imagegraythreshold=50;
        }
        try {
            getActionPrinter().addBitmap(bitmap,imagegraythreshold);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void printBarCode(String btdata, String barCodeName,int barwidth,int barheight) {
        if (getActionPrinter() == null)
            return;
        // A null name or a zero size falls back to CODE_128 at width 72 and height 10. The data is
        // trimmed before sending, so surrounding spaces never reach the barcode.
        if(barCodeName == null){
            barCodeName = Barcode1D.CODE_128.name();
        }
        if(barwidth==0){
            barwidth=72;
        }
        if(barheight==0){
            barheight=10;
        }

        try {
            getActionPrinter().add1DBarcode(btdata.trim(), barCodeName, barwidth, barheight);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void printQRCode(String btdata, String qrBarCodeName, int qrsize, String qrcodeerror) {
        if(getActionPrinter()==null)
            return;

        // Same defaulting as printBarCode: a null symbology becomes QR_CODE, size 0 becomes 70,
        // and a null error level becomes H.
        if(qrBarCodeName==null){
            qrBarCodeName = Barcode2D.QR_CODE.name();
        }
        if(qrsize==0){
            qrsize=70;
        }
        if(qrcodeerror==null){
            qrcodeerror = Barcode2D.ErrorLevel.H.name();
        }
        try {
            getActionPrinter().add2DBarcode(btdata.trim(), qrBarCodeName,qrsize,qrcodeerror);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public void setPrintStyle(int type, int value) {
        if (getActionPrinter() == null)
            return;
        try {
            getActionPrinter().setPrintStyle(type, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setParameter(int density, int speed) {
        if (getActionPrinter() == null)
            return;
        try {
            getActionPrinter().setParameter(1, speed);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setLineFeed(int feedlinestep) {
        if (getActionPrinter() == null)
            return;
        try {
            getActionPrinter().lineFeed(feedlinestep);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stopPrint() {
        if (getActionPrinter() == null)
            return;
        try {
            //停止打印，清空打印缓冲
            getActionPrinter().clearBuffer();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void printWithResult(QPOSPrintService.OnReturnPrintResultState resultState) {
        if (getActionPrinter() == null)
            return;
        try {
            // The anonymous callback runs the empty base methods first, then forwards start,
            // finish with the printed line count, and error code with message to resultState.
            getActionPrinter().print(new PrintCallback() {
                @Override
                public void onPrintStart() throws RemoteException {
                    super.onPrintStart();
                    resultState.onPrintStart();
                }

                @Override
                public void onPrintFinish(int allPrintLines) throws RemoteException {
                    super.onPrintFinish(allPrintLines);
                    resultState.onPrintFinish(allPrintLines);
                }


                @Override
                public void onError(int error, String message) throws RemoteException {
                    super.onError(error, message);
                    resultState.onPrintError(error,message);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            // If the print request itself fails, the listener still receives an error, using the
            // generic unknown code and its text, so a caller waiting on a result always hears
            // back.
            resultState.onPrintError(ErrorCode.UNKOWN_ERROR, ErrorCode.valueOfString(ErrorCode.UNKOWN_ERROR));
        }
    }
}
