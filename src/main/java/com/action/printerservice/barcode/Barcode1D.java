package com.action.printerservice.barcode;

/**
 * One-dimensional barcode types; the name is what the printer service takes as the format.
 */
public enum Barcode1D {
	CODE_128
}
