/*
 * Error codes that the print service reports, and a formatter that turns a code into a log label.
 * valueOfString has a case for every constant except NORMAL, so 0 and any unknown value get an
 * empty name: valueOfString(2) gives "OVERHEATING(2)", while valueOfString(0) gives "(0)".
 * NO_PAPER is spelled with a space, "NO PAPER(1)", unlike the other names.
 */
package com.action.printerservice;

import android.annotation.SuppressLint;

public interface ErrorCode {

	public static final int NORMAL            				= 0;
	public static final int NO_PAPER    	  			    = 1;
	public static final int OVERHEATING 	  				= 2;
	public static final int NOT_FOUNT		  				= 3;
	public static final int ARGUMENT_ERROR	  				= 4;

	public static final int ADD_TO_BUFFER_TIMEOUT	  		= 8;
	public static final int NO_PAPER_TIMEOUT	  		    = 9;
	public static final int OVERHEATING_TIMEOUT				= 10;
	public static final int PRINTING						= 11;
	
	public static final int UNKOWN_ERROR   	  			    = 99;
    
	@SuppressLint("DefaultLocale")
	static String valueOfString(int errorCode) {
		String errorStr = "";
		switch (errorCode) {
			case NO_PAPER:
				errorStr = "NO PAPER";
				break;
			case OVERHEATING:
				errorStr = "OVERHEATING";
				break;
			case NOT_FOUNT:
				errorStr = "PRINTER_NOT_FOUND";
				break;
			case ARGUMENT_ERROR:
				errorStr = "ARGUMENT_ERROR";
				break;
			case ADD_TO_BUFFER_TIMEOUT:
				errorStr = "ADD_TO_BUFFER_TIMEOUT";
				break;
			case NO_PAPER_TIMEOUT:
				errorStr = "NO_PAPER_TIMEOUT";
				break;
			case OVERHEATING_TIMEOUT:
				errorStr = "OVERHEATING_TIMEOUT";
				break;
			case PRINTING:
				errorStr = "PRINTING";
				break;
			case UNKOWN_ERROR:
				errorStr = "UNKOWN_ERROR";
				break;
		}
		return String.format("%s(%d)", errorStr, errorCode);
	}
	
}
