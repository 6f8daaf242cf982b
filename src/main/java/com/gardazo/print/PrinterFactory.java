package com.gardazo.print;

/**
 * Gives QPOSPrintService its transport: the UART link to the serial-port daemon.
 */
class PrinterFactory {

	static VposPrint getInstance() {
		return VPosServiceUart.getInstance();
	}
}
