package com.action.printerservice;

import android.graphics.Bitmap;
import com.action.printerservice.IPrinterCallback;

// The D30's printer service: content is added to its buffer, then printed.
interface IActionPrinterService {
    void addText(String text);
    void add1DBarcode(String content, String format, int width, int height);
    void add2DBarcode(String content, String format, int width, String ECC);
    void addBitmap(in Bitmap bitmap, int threshold);
    void addTableRow(in String[] columnTexts, in int[] columnWeights, in int[] columnAligns);
    void setPrintStyle(int key, int value);
    void clearBuffer();
    void send(in byte[] cmd, IPrinterCallback listener);
    void lineFeed(int line);
    void setParameter(int parameter, int value);
    long getPrintedHeight();
    int getPrinterPaperWidth();
    String getPrinterServiceVersion();
    void print(IPrinterCallback listener);
}
