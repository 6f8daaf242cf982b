/*
 * Decodes a status reply from the printer into a table of readable labels and values. As a side
 * effect it updates PrintService's shared full-buffer flag and image width. The first byte is
 * tested against single-byte codes in order, then the third byte for paper state, and only when
 * none match is the reply read as text.
 */
package com.gardazo.print.mp5801;

import android.util.Log;

import com.gardazo.helper.printer.PrintService;

import java.text.NumberFormat;
import java.util.Hashtable;

public class StatusParser {
    public static Hashtable<String, String> parseStatus(byte[] readBuf){
        Hashtable<String, String> result = new Hashtable<String, String>();
        // readBuf must hold at least one byte; only the first matching branch adds a Status entry.
        if(readBuf[0] == 0x13){
            PrintService.isFUll=true;
            result.put("Status","Buffer full");
        }else if(readBuf[0] == 0x11){
            PrintService.isFUll=false;
            result.put("Status","Buffer null");
        }else if(readBuf[0] == 0x04){
            result.put("Status", "High temperature");
        }else if(readBuf[0] == 0x02){
            result.put("Status", "Low power");
        }else if (readBuf.length > 2 && readBuf[2] == 12) {
            result.put("Status", "no paper");
        }else if(readBuf.length > 2 && readBuf[2] == 0){
            result.put("Status", "has paper");
        }else{
            String readMessage = new String(readBuf, 0, readBuf.length);
            Log.e("", ""+ readMessage);
            if(readMessage.contains("current")){
                String[] str_vol = readMessage.split(":");
                // The text after the first colon must parse as an integer. The percentage is value
                // * 3 / 8200 * 100 with one fraction digit; for example, 2000 gives 73.2%.
                int int_vol=  Integer.valueOf(str_vol[1].trim());
                NumberFormat numberFormat = NumberFormat.getInstance();
                numberFormat.setMaximumFractionDigits(1);
                String volResult= numberFormat.format( int_vol*3F/8200F*100);
                result.put("voltage", Integer.toString(int_vol));//voltage
                result.put("Percentage of electricity", volResult+"%");
            }
            if(readMessage.contains("temp")){
                String[] str_vol = readMessage.split(":");
                int int_temp=  Integer.valueOf(str_vol[1].trim());
                result.put("Temperature", int_temp+"");
            }
            // 800 is checked before 580, so text containing both sets the width to 72.
            if(readMessage.contains("800")){
                PrintService.imageWidth = 72;
                Log.e("", "imageWidth:80mm");
                result.put("paper width","");
            }
            else
            if(readMessage.contains("580")){
                PrintService.imageWidth = 48;
                Log.e("", "imageWidth:58mm");
                result.put("paper width","");
            }
        }
        return result;
    }
}
