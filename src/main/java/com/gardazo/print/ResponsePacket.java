/*
 * A read-only view over a received Packet. Header getters read from frame byte 4 onward, length()
 * combines the two length bytes, and data access starts after the header.
 */
package com.gardazo.print;

public class ResponsePacket {
	private Packet packet;

	public ResponsePacket(Packet packet) {
		this.packet = packet;
	}

	public boolean isEmpty() {
		return packet.isEmpty();
	}

	public byte getCode() {
		return packet.getCode();
	}

	public byte getSubCode() {
		return packet.getSubCode();
	}

	public byte getTimeOut() {
		return packet.getTimeOut();
	}

	public byte getCmdID() {
		return packet.getCmdID();
	}

	public void setCmdID(byte cmdid) {
		packet.setCmdID(cmdid);
	}

	/**
	 * Reads frame bytes 7 and 8 (Packet offsets 3 and 4), the same pair that setData fills, and
	 * combines them with ByteUtils.bytesToInt.
	 */
	public int length() {
		return ByteUtils.bytesToInt(new byte[]{packet.getByte(3), packet.getByte(4)});
	}

	public byte getByte(int index) {
		return packet.getDataByte(index);
	}

	/**
	 * Reads from frame byte 9 onward. Offsets past the end return 0, so asking for more than is
	 * present pads the copy with zeros and does not throw.
	 */
	public byte[] copyRange(int from, int length) {
		byte[] r = new byte[length];
		for (int i = 0; i < length; ++i) {
			r[i] = packet.getDataByte(from + i);
		}
		return r;
	}

	public byte[] getBytes() {
		if (packet == null) {
			return new byte[0];
		}
		return packet.getBytes();
	}

	public boolean isCrcValid() {
		return packet.isCrcValid();
	}

	/**
	 * Parses a fixed sample frame and prints its data, ID, code, sub-code, timeout and CRC check,
	 * for manual inspection.
	 */
	public static void main(String args[]) {
		byte[] paras = ByteUtils.hexToBytes(
				"4D00272116201E002102313003000007201709131751430000000001010156000000DF1BA244BA6A901941");
		ResponsePacket p = new ResponsePacket(new Packet(paras));
		byte[] bytes = p.copyRange(0, p.length());
		System.out.println(ByteUtils.bytesToHex(bytes));
		System.out.println(ByteUtils.bytesToHex(new byte[]{p.getCmdID()}));
		System.out.println(ByteUtils.bytesToHex(new byte[]{p.getCode()}));
		System.out.println(ByteUtils.bytesToHex(new byte[]{p.getSubCode()}));
		System.out.println(ByteUtils.bytesToHex(new byte[]{p.getTimeOut()}));
		System.out.println(p.isCrcValid());
	}
}
