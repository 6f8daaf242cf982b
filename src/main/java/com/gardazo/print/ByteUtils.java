package com.gardazo.print;

/**
 * Conversions between ints, bytes and hex text for the frames. Numbers are big-endian and hex is
 * upper case, two characters a byte, with no separator.
 */
public class ByteUtils {

	/**
	 * Big-endian in as few bytes as the value needs, at least one: 5 gives {05}, 300 gives {01, 2C}.
	 */
	public static byte[] intToBytes(int value) {
		int size = 1;
		while (size < 4 && (value >>> (8 * size)) != 0) {
			size++;
		}
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) (value >>> (8 * (size - 1 - i)));
		}
		return bytes;
	}

	public static int bytesToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	public static int toInt(byte[] bytes) {
		return bytesToInt(bytes);
	}

	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public static String toHexString(byte[] bytes, int length) {
		StringBuilder hex = new StringBuilder(2 * length);
		for (int i = 0; i < length; i++) {
			hex.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return hex.toString();
	}

	public static String bytesToHex(byte[] bytes) {
		return toHexString(bytes, bytes.length);
	}

	public static String bytesToHexString(byte[] bytes) {
		return bytesToHex(bytes);
	}

	public static String toHex(byte[] bytes) {
		return bytesToHex(bytes);
	}

	public static int toUnsigned(byte b) {
		return b & 0xFF;
	}

	/**
	 * Two hex digits, e.g. 1 gives "01".
	 */
	public static String intToHexString(int value) {
		return String.format("%02X", value & 0xFF);
	}
}
