/*
 * An implementation of QPOSPrintListener in which every one of the eight callbacks has an empty
 * body. It can be passed where a listener is required, or subclassed so that only the callbacks
 * needed are overridden.
 */
package com.gardazo.print;

public class CQPOSPrintService implements QPOSPrintService.QPOSPrintListener {
    @Override
    public void onRequestQposConnected() {
    }

    @Override
    public void onRequestQposDisconnected() {

    }

    @Override
    public void onError(QPOSPrintService.Error errorState) {

    }


    @Override
    public void onQposReturnPrintResult(boolean isSuccess,String result) {

    }

    @Override
    public void onQposReturnPrintDensityResult(boolean isSuccess,String result) {

    }

    @Override
    public void onQposReturnPrintSpeedResult(boolean isSuccess,String result) {

    }

    @Override
    public void onQposReturnPrintTemperatureResult(boolean isSuccess,String result) {

    }

    @Override
    public void onQposReturnPrintVoltageResult(boolean isSuccess,String result) {

    }

    @Override
    public void onQposReturnPrintStateResult(boolean isSuccess,String result) {

    }
}
