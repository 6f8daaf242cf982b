package com.gardazo.print;

import android.util.Log;

/**
 * Frame layout: [0] 0x4D, [1..2] frame length minus 4, [3] command ID, [4] code, [5] sub code, [6]
 * timeout, [7..8] data length, [9..] data, last byte XOR check.
 */
public class Packet {

	/**
	 * Static, so setTck changes it for every Packet.
	 */
	private static byte[] tckKey = { '\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0' };

	private byte[] bytes = new byte[0];
	private int length = 0;

	private static final int OFFSET_DATA = 4;
	private static final int FLAG_SIZE = 1;
	private static final int HEADER_SIZE = FLAG_SIZE * 5;
	private static final int PREFIX_SIZE = FLAG_SIZE * 5;

	protected Packet() {
	}

	void copy(byte[] src, int srcBegin, byte[] dest, int destBegin) {
	}

	/**
	 * create packet by data length
	 */
	protected Packet(int len) {
		length = len;
		// Frame size is 9 header bytes + data + 1 check byte, e.g. 3 data bytes give 13 bytes and
		// a length field of 9.
		len = 10 + len;
		bytes = new byte[len];
		bytes[1] = 0;
		byte[] lens = ByteUtils.intToBytes(len - 4);
		if (lens.length == 1) {
			bytes[2] = lens[0];
		} else {
			bytes[1] = lens[0];
			bytes[2] = lens[1];
		}
		bytes[0] = (byte) 0x4D;
	}

	/**
	 * create packet by data buffer
	 */
	protected Packet(byte[] data) {
		bytes = data;
		// PREFIX_SIZE and HEADER_SIZE cancel, so length equals the buffer size and isEmpty is true
		// only for an empty buffer.
		length = data.length - PREFIX_SIZE + HEADER_SIZE;
	}

	protected void setByte(int offset, byte dat) {
		bytes[OFFSET_DATA + offset] = dat;
	}

	/**
	 * get byte with offset
	 */
	protected byte getByte(int offset) {
		// Offsets past the end read as 0 instead of throwing.
		if (OFFSET_DATA + offset < bytes.length)
			return bytes[OFFSET_DATA + offset];
		return 0x00;
	}

	protected byte[] getBytes() {
		return bytes;
	}

	protected void setCmdID(byte cmdID) {
		bytes[3] = cmdID;
	}

	protected byte getCmdID() {
		return bytes[3];
	}

	/**
	 * set command code
	 */
	protected void setCmdCode(byte code) {
		setByte(0, code);
	}

	/**
	 * set command sub code
	 */
	protected void setCmdSubCode(byte code) {
		setByte(1, code);
	}

	/**
	 * get command code
	 */
	protected byte getCode() {
		return getByte(0);
	}

	/**
	 * get command sub code
	 */
	protected byte getSubCode() {
		return getByte(1);
	}

	/**
	 * get packet time out
	 */
	protected byte getTimeOut() {
		return getByte(2);
	}

	/**
	 * set packet data
	 */
	protected void setData(byte[] data) {
		int len = data.length;
		setByte(3, (byte) 0);
		byte[] lens = ByteUtils.intToBytes(len);
		if (lens.length == 1) {
			setByte(4, lens[0]);
		} else {
			setByte(3, lens[0]);
			setByte(4, lens[1]);
		}
		// The frame must have been created for at least data.length bytes, otherwise arraycopy
		// throws.
		System.arraycopy(data, 0, bytes, (HEADER_SIZE + 4), data.length);
	}

	public byte[] copyRange(byte[] range, int from, int length) {
		byte[] r = new byte[length];
		for (int i = 0; i < length; ++i) {
			r[i] = getByteAt(range, (from + i));
		}
		return r;
	}

	protected byte getByteAt(byte[] range, int index) {
		if (index < range.length) {
			return range[index];
		}
		return 0x00;
	}

	/**
	 * get data byte with inner offset
	 */
	protected byte getDataByte(int offset) {
		if (OFFSET_DATA + offset + HEADER_SIZE < bytes.length)
			return bytes[OFFSET_DATA + offset + HEADER_SIZE];
		return 0x00;
	}

	/**
	 * set packet timeout
	 */
	protected void setTimeOut(byte timeout) {
		setByte(2, timeout);
	}

	/**
	 * calculate crc
	 */
	private byte calcCrc() {
		// XOR of every byte except the last, e.g. {0x4D, 0x01, crc} gives 0x4C. An empty frame
		// throws here.
		byte crcbyte = bytes[0];
		for (int i = 1; i < bytes.length - 1; ++i) {
			crcbyte ^= bytes[i];
		}
		return crcbyte;
	}

	/**
	 * set packet crc with specify value
	 */
	protected void setCrc(byte crc) {
		bytes[bytes.length - 1] = crc;
	}

	/**
	 * update packet crc with calculate value
	 */
	protected void updateCrc() {
		setCrc(calcCrc());
	}

	/**
	 * get packet crc
	 */
	protected byte getCrc() {
		return bytes[bytes.length - 1];
	}

	/**
	 * check if packet crc is valid
	 * 
	 * @return true: crc valid
	 */
	protected boolean isCrcValid() {
		byte crc = calcCrc();
		if (crc == getCrc()) {
			return true;
		}
		return false;
	}

	/**
	 * check if packet is valid and not corrupted
	 */
	protected boolean isValid() {
		// The 0x4D marker is checked before the CRC.
		if (bytes[0] != 0x4D) {
			PrintLog.e("packet is not valid cause not 0x4D");
			return false;
		}
		return isCrcValid();
	}

	protected boolean isEmpty() {
		return length == 0;
	}

	protected int getLength() {
		return length;
	}

	/**
	 * 8-byte keys are copied as given and 16-byte keys are folded. Any other length leaves the key
	 * unchanged.
	 */
	protected static void setTck(byte[] key) {

		PrintLog.d("TCK");
		if (key.length == 8) {
			System.arraycopy(key, 0, tckKey, 0, 8);
			Log.i("POS_SDK", "TCK updated");
		} else if (key.length == 16) {
			// a 16-byte key is folded to 8 bytes by XOR of its two halves
			byte[] deskey = new byte[8];
			for (int i = 0; i < 8; i++) {
				deskey[i] = (byte) (key[i] ^ key[i + 8]);
			}
			System.arraycopy(deskey, 0, tckKey, 0, 8);
			Log.i("POS_SDK", "TCK updated");
		} else {
			PrintLog.d("TCK length error ");
		}

	}
}
