/*
 * Printer model name strings, some given in both upper and lower case. The fields are public
 * static but not final, so any code can reassign them.
 */
package com.gardazo.print;

public class PrinterModels {

    public static String MODEL_D30 = "D30";
    public static String MODEL_D60 = "D60";

    public static String MODEL_D30_LOWER = "d30";

    public static String MODEL_MP600 = "MP600";

    public static String MODEL_MP600_LOWER = "mp600";

    public static String MODEL_MP5801_LOWER = "mp5801";

    public static String MODEL_MP5801 = "MP5801";



}
