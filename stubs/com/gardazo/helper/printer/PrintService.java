package com.gardazo.helper.printer;

/**
 * Replacement for the Bluetooth printer helper library's shared printer settings, which the SDK's
 * status parser sets.
 */
public class PrintService {
    /** the printer's buffer is full */
    public static boolean isFUll = false;
    /** bytes of one printed row: 48 on 58 mm paper, 72 on 80 mm */
    public static int imageWidth = 48;
}
