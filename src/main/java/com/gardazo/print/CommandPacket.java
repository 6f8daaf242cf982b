/*
 * Builds an outgoing frame by filling a Packet with ID, code, sub-code, timeout and parameters.
 * The constructors that take no id use 0x21.
 */
package com.gardazo.print;

public class CommandPacket {
	private Packet packet = null;

	/**
	 * Auto assign Command ID
	 */
	public CommandPacket(int code, int sub, int timeout) {
		fillPacket(0x21, code, sub, timeout, new byte[0]);
	}

	public CommandPacket(int code, int sub, int timeout, byte[] paras) {
		fillPacket(0x21, code, sub, timeout, paras);
	}

	public CommandPacket(int id, int code, int sub, int timeout, byte[] paras) {
		fillPacket(id, code, sub, timeout, paras);
	}

	public CommandPacket(int id, int code, int sub1, int timeout) {
		fillPacket(id, code, sub1, timeout, new byte[0]);
	}

	/**
	 * The CRC is set last because it XORs every byte that comes before it, so a field written
	 * after it would make the check byte wrong.
	 */
	private void fillPacket(int id, int code, int sub1, int timeout, byte[] paras) {
		packet = new Packet(paras.length);
		packet.setCmdID((byte) id);
		packet.setCmdCode((byte) code);
		packet.setCmdSubCode((byte) sub1);
		packet.setTimeOut((byte) timeout);
		packet.setData(paras);
		packet.updateCrc();
	}

	/**
	 * The index is counted from frame byte 4, so index 0 is the command code and index 2 is the
	 * timeout.
	 */
	public byte getByte(int index) {
		return packet.getByte(index);
	}

	public byte[] getBytes() {
		if (packet == null) {
			return new byte[0];
		}
		return packet.getBytes();
	}
}
