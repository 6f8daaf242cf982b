/*
 * Tells whether the device's Build.MODEL equals, exactly and with case, any of the seven model
 * constants of PrinterModels, checking them in order and stopping at the first match; any other
 * model gives false.
 */
package com.gardazo.print.util;

import android.os.Build;

import com.gardazo.print.PrinterModels;

public class DeviceModelUtils {

    /**
     * True when Build.MODEL is one of the models of PrinterModels.
     */
    public static boolean isSupportedModel() {
        String[] models = {PrinterModels.MODEL_D30, PrinterModels.MODEL_D60, PrinterModels.MODEL_D30_LOWER,
                PrinterModels.MODEL_MP600, PrinterModels.MODEL_MP600_LOWER, PrinterModels.MODEL_MP5801_LOWER,
                PrinterModels.MODEL_MP5801};
        for (String model : models) {
            if (model.equals(Build.MODEL)) {
                return true;
            }
        }
        return false;
    }
}
