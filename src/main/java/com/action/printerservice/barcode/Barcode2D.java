package com.action.printerservice.barcode;

/**
 * Two-dimensional barcode types; the name is what the printer service takes as the format.
 */
public enum Barcode2D {
	QR_CODE;

	/**
	 * Error correction level; the name is what the printer service takes.
	 */
	public enum ErrorLevel {
		H
	}
}
