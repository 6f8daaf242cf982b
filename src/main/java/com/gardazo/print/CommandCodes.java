/*
 * Values for the packet ID byte. VposPrint checks incoming replies against RESPONSE, HANDSHAKE and
 * BLOCK, and it sends REQUEST and BLOCK while polling.
 */
package com.gardazo.print;

class CommandCodes {
	/**
	 * Command Code for command
	 */

	protected static final int CMD_NONE = 0x00;
	protected static final int CMD_READY = 0x20;
	protected static final int CMD_REQUEST = 0x22;
	protected static final int CMD_RESPONSE = 0x23;
	protected static final int CMD_DATA = 0x24;
	protected static final int CMD_ACK = 0x25;
	protected static final int CMD_NAK = 0x26;

	protected static final int CMD_QUERY = 0x35;
	protected static final int CMD_BLOCK = 0x36;
	protected static final int CMD_HANDSHAKE = 0x55;
}
