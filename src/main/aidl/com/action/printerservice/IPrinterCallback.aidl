package com.action.printerservice;

// The D30 printer service's report on one print.
interface IPrinterCallback {
    void onPrintStart();
    void onPrintFinish(int allPrintLines);
    void onError(int errCode, String errMsg);
}
