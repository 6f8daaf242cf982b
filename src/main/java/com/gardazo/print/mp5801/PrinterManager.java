/*
 * Fronts a PrinterClass connection held in a lazily created singleton, turning high-level requests
 * into PrinterClass calls and raw ESC/POS byte commands. The PrinterClass must be installed with
 * setPrintClass; without it, queries return false, -1 or null and actions do nothing. Connection
 * methods pass straight through. Print, style and status methods also require the connection state
 * to equal 3 and otherwise drop the request silently. Bitmaps are converted here into 24-dot
 * column image commands, and status bytes read back are decoded by StatusParser.
 */
package com.gardazo.print.mp5801;

import android.content.Context;
import android.graphics.Bitmap;

import com.gardazo.helper.printer.Device;
import com.gardazo.helper.printer.PrinterClass;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.List;

public class PrinterManager {
    PrinterClass printerClass;

    public PrinterClass getPrinterClass() {
        return printerClass;
    }

    public void setPrintClass(PrinterClass printClass) {
        this.printerClass = printClass;
    }

    volatile static PrinterManager instance = null;

    public static PrinterManager getInstance() {
        if (instance == null) {
            synchronized (PrinterManager.class) {
                if (instance == null) {
                    instance = new PrinterManager();
                }
            }
        }
        return instance;
    }


    /**
     * Ready only when a PrinterClass is set and its state equals 3; any other state blocks
     * printing.
     */
    private boolean isPrinterReady(){
        if(getPrinterClass()==null){
            return false;
        }
        if(getPrinterClass().getState()!=3){
            return false;
        }else {
            return true;
        }
    }


    public void open(Context mContext) {
       if(getPrinterClass()==null){
           return;
       }
        // Opening is skipped when IsOpen already reports true, so repeated calls do not reopen the
        // service.
        if(!isOpen()){
            getPrinterClass().open(mContext);
        }
    }

    /*判断服务是否已经开启。*/
    public boolean isOpen() {
        if(getPrinterClass()==null){
            return false;
        }
        return getPrinterClass().IsOpen();
    }


    public void scan() {
        if(getPrinterClass()==null){
            return;
        }
        getPrinterClass().scan();
    }

    public void stopScan() {
        if(getPrinterClass()==null){
            return;
        }
        getPrinterClass().stopScan();
    }

    public int getState() {
        if(getPrinterClass()==null){
            // -1 stands for no PrinterClass installed.
            return -1;
        }
        return getPrinterClass().getState();
    }

    public List<Device> getDeviceList() {
        if(getPrinterClass()==null){
            return null;
        }
        return getPrinterClass().getDeviceList();
    }

    public boolean synConnect(String ipaddr, int port) {
        if(getPrinterClass()==null){
            return false;
        }
        return getPrinterClass().synConnect(ipaddr, port);
    }

    public void connect(String macaddr) {
        if(getPrinterClass()==null){
            return;
        }
        getPrinterClass().connect(macaddr);
    }


    public boolean close(Context context) {
        if(getPrinterClass()==null){
            return false;
        }
      return  getPrinterClass().close(context);
    }

    public void printText(String message) {
           if(getPrinterClass()==null){
               return;
           }
           if(!isPrinterReady()){
               return;
           }
            getPrinterClass().printText(message);
    }


    /**
     * 一维码仅支持ASCII码表的字符，使用ESC指令 GS k 打印。
     *
     * @param message 条码内容
     */
    public void printBarCode(String message) {
        if(!isPrinterReady()){
            return;
        }
        if(getPrinterClass()==null){
            return;
        }
        // getBytes uses the platform charset, so a non-ASCII character encodes to more bytes than
        // chars. For example, a one-char string holding é gives 2 bytes under UTF-8, and the
        // barcode is skipped.
        if (message.getBytes().length > message.length()) {
            //不仅仅是ASCII码表字符，返回
            return;
        }

        if (message.length() > 0) {
            byte[] btdata = null;
            try {
                btdata = message.getBytes("ASCII");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            getPrinterClass().isEnableBarCode(true);//本地一维条码打印启用开关
            getPrinterClass().setBarcodeHeigh(162);//本地一维条码高度
            getPrinterClass().setHRILocation(PrinterClass.PrintLocation.PRINT_BELOW);//本地一维条码文字显示位置
            getPrinterClass().write(new byte[]{});

            //GS k m n d1...dn

            byte[] barCodeHead = new byte[]{(byte) 0x1d, (byte) 0x6b, (byte) 0x49, (byte) btdata.length};

            // Head and data are joined so the GS k command goes out in a single write. The length
            // byte in the head is cast from an int, so it can only hold lengths up to 255.
            byte[] barCodeData = new byte[barCodeHead.length + btdata.length];
            System.arraycopy(barCodeHead, 0, barCodeData, 0, barCodeHead.length);
            System.arraycopy(btdata, 0, barCodeData, barCodeHead.length, btdata.length);
            // The barcode is centered, and alignment is reset to left afterwards, whatever
            // alignment was set before.
            getPrinterClass().setAlignment(PrinterClass.Alignment.ALIGN_MIDDLE);
            getPrinterClass().write(barCodeData);
            getPrinterClass().moveNextBlackLocation();
            getPrinterClass().setAlignment(PrinterClass.Alignment.ALIGN_LEFT);
        }
    }

    public void printQRCode(Bitmap barcodeData) {
        if(!isPrinterReady()){
            return;
        }
        if(getPrinterClass()==null){
            return;
        }
        getPrinterClass().printImage(barcodeData);
        getPrinterClass().moveNextBlackLocation();
    }

    //默认居中
    public void printBitmap(Bitmap bitmap) {

        if(getPrinterClass()==null){
            return;
        }
        if(!isPrinterReady()){
            return;
        }
        getPrinterClass().setAlignment(PrinterClass.Alignment.ALIGN_MIDDLE);
        getPrinterClass().write(bitmapToEscData(bitmap));
        getPrinterClass().setAlignment(PrinterClass.Alignment.ALIGN_LEFT);
    }


    public void setPrintStyle(int key, int value) {
        if(getPrinterClass()==null){
            return;
        }
        if(!isPrinterReady()){
            return;
        }
        // Key 100 sets alignment from value 0, 1 or 2 (left, middle, right); any other value
        // leaves the alignment unchanged.
        if (key == 100) {
            if (value == 0) {
                getPrinterClass().setAlignment(PrinterClass.Alignment.ALIGN_LEFT);
            } else if (value == 1) {
                getPrinterClass().setAlignment(PrinterClass.Alignment.ALIGN_MIDDLE);
            } else if (value == 2) {
                getPrinterClass().setAlignment(PrinterClass.Alignment.ALIGN_RIGHT);
            }

        } else if (key == 105) {
            if (value == 1) {
                getPrinterClass().write(new byte[]{});
            }

        } else if (key == 102) {
            // Only the low 8 bits are sent as the ESC 3 line-spacing argument; for example, 300
            // becomes 44.
            byte spacingLineByte = (byte) (value & 0xFF);
            getPrinterClass().write(new byte[]{(byte) 0x1B, (byte) 0x33, spacingLineByte});

        } else if (key == 101) {
            // The low 8 bits become the GS ! argument, the character-size byte.
            byte fontSizeByte = (byte) (value & 0xFF);
            getPrinterClass().write(new byte[]{(byte) 0x1D, (byte) 0x21, fontSizeByte});
        }
    }

    public void setPrintDensity(int printDensityLevel) {
    }

    public void getPrintDensity() {
    }

    public void setPrintSpeed(int printSpeedLevel) {
    }

    public void getPrintSpeed() {
    }

    public void getPrintTemperature() {
    }

    public void getPrintVoltage() {
    }


    public Hashtable<String,String> getPrinterStatus() {
        if(getPrinterClass()==null){
            return null;
        }
        if(!isPrinterReady()){
            return null;
        }
        // Returns null when no PrinterClass is set, the printer is not ready or nothing was read.
        // Otherwise the bytes go to StatusParser, which also updates shared PrintService fields.
        final byte[] readBuf = getPrinterClass().getPrinterStatusForLong();
        if(readBuf==null){
            return null;
        }
        return StatusParser.parseStatus(readBuf);
    }

    /**
     * 将图片转换为ESC打印命令
     */
    private byte[] bitmapToEscData(Bitmap bmp) {
        // Size is 3 bytes for the spacing command plus, per 24-row band, 5 header bytes, 3 bytes
        // per column and a newline. A 100x50 bitmap has 3 bands and needs 3 + 3 * 306 = 921 bytes.
        byte[] maxbuf = new byte[3 + (bmp.getHeight() + 23) / 24 * (6 + 3 * bmp.getWidth())];
        maxbuf[0] = (byte) 0x1B;
        maxbuf[1] = (byte) 0x33;
        // ESC 3 0 sets line spacing to zero so successive bands touch without gaps.
        maxbuf[2] = (byte) 0x00;

        int len = 3;
        // Dividing by 24f makes the loop run ceil(height / 24) times, so a partial last band is
        // included, matching the buffer size.
        for (int j = 0; j < bmp.getHeight() / 24f; j++) {
            maxbuf[len++] = (byte)0x1B;
            maxbuf[len++] = (byte)'*';
            // ESC * with mode 33 is followed by the width split into low and high bytes; for
            // example, width 384 gives 128 and 1.
            maxbuf[len++] = (byte)33;
            maxbuf[len++] = (byte)(bmp.getWidth() % 256);
            maxbuf[len++] = (byte)(bmp.getWidth() / 256);

            for (int i = 0; i < bmp.getWidth(); i++) {
                for (int m = 0; m < 3; m++) {
                    for (int n = 0; n < 8; n++) {
                        byte b = getDotAt(i, j * 24 + m * 8 + n, bmp);
                        // x += x + b doubles the byte and adds the dot, so the topmost of each 8
                        // dots lands in the highest bit; dots 1,0,0,0,0,0,0,0 yield 0x80.
                        maxbuf[len] += maxbuf[len] + b;
                    }
                    len++;
                }
            }

            maxbuf[len++] = '\n';
        }
        return maxbuf;
    }
    /*
     * 判断指定的点（x,y）是否可以用黑点表示
     * 0表示白色（不打印），1表示黑色（打印）
     */
    private byte getDotAt(int x, int y, Bitmap bit) {
        // Points past the bitmap's edge count as white, which pads the last band when the height
        // is not a multiple of 24.
        if (x >= bit.getWidth() || y >= bit.getHeight()) {
            return 0;
        }
        // 获得(x,y)的ARGB数值 //
        int pixel = bit.getPixel(x, y);
        // 分解上述颜色 //
        int red = ((pixel & 0x00ff0000) >> 16);
        int green = ((pixel & 0x0000ff00) >> 8);
        int blue = (pixel & 0x000000ff);

        // 把彩色转换成灰度 //
        int gray = toGray(red, green, blue);

        // Gray below 128 prints as a black dot. Pure red (255,0,0) gives gray 76 and so prints
        // black, while white stays blank.
        if (gray < 128) {
            return 1;
        } else {
            return 0;
        }

    }

    /*
     * 将彩色转换为灰度 @param red 红色 @param green 绿色 @param blue 蓝色 @return 灰度
     */
    private int toGray(int red, int green, int blue) {
        // Weights 0.299, 0.587 and 0.114 add up to 1, and the sum is truncated to int, so the
        // result stays within 0 to 255 for 8-bit channels.
        return (int) (0.29900 * red + 0.58700 * green + 0.11400 * blue); // 灰度转换
    }


}
