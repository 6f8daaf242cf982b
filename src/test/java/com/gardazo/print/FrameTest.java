/*
 * Checks the frame layout CommandPacket writes and ResponsePacket reads back through Packet: lead
 * byte, two length bytes, ID, code, sub code, timeout, two data-length bytes, data, one check
 * byte. mainPrintsTheFieldsOfItsFrame captures System.out to compare what ResponsePacket.main
 * prints.
 */
package com.gardazo.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The frame rules every MP600 job rests on, and ResponsePacket.main.
 */
public class FrameTest {

	private static ResponsePacket parse(byte[] bytes) {
		return new ResponsePacket(new Packet(bytes));
	}

	@Test
	public void commandFrameHoldsItsFieldsLengthsAndCheck() {
		byte[] frame = new CommandPacket(0x50, 0x03, 5, new byte[] { 1, 2, 3 }).getBytes();
		// 4D, length 0009, ID 21, code 50, sub 03, timeout 05, data length 0003, data 010203,
		// check 30; 9 counts the six bytes from ID to data length plus 3 data, and 0x30 is the XOR
		// of the twelve bytes before it.
		assertArrayEquals(ByteUtils.hexToBytes("4D000921500305000301020330"), frame);
		ResponsePacket reply = parse(frame);
		assertEquals(0x21, reply.getCmdID());
		assertEquals(0x50, reply.getCode());
		assertEquals(0x03, reply.getSubCode());
		assertEquals(5, reply.getTimeOut());
		assertEquals(3, reply.length());
		assertArrayEquals(new byte[] { 1, 2, 3 }, reply.copyRange(0, 3));
		assertTrue(reply.isCrcValid());
	}

	@Test
	public void frameOfMoreThan255DataBytesTakesTwoLengthBytes() {
		byte[] data = new byte[300];
		data[299] = 7;
		byte[] frame = new CommandPacket(0x24, 0x50, 1, 5, data).getBytes();
		assertEquals(310, frame.length);
		// 306 = 300 data + 6, and 310 = 306 + lead byte, two length bytes and check byte.
		assertEquals(306, ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF));
		ResponsePacket reply = parse(frame);
		assertEquals(300, reply.length());
		assertEquals(7, reply.getByte(299));
		assertTrue(reply.isCrcValid());
	}

	@Test
	public void changedByteFailsTheCheck() {
		byte[] frame = new CommandPacket(0x50, 0x02, 5).getBytes();
		// Index 5 is the sub code; a single flipped bit must fail the check.
		frame[5] ^= 0x01;
		assertFalse(parse(frame).isCrcValid());
	}

	@Test
	public void mainPrintsTheFieldsOfItsFrame() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			ResponsePacket.main(new String[0]);
		} finally {
			// Restored in finally so a failing main leaves System.out as it was.
			System.setOut(out);
		}
		assertEquals(String.join(System.lineSeparator(),
				"02313003000007201709131751430000000001010156000000DF1BA244BA6A9019", "21", "16", "20", "1E",
				"true", ""), printed.toString());
	}
}
