package com.gardazo.print.mp600;

import com.gardazo.print.ByteUtils;
import com.gardazo.print.CommandPacket;
import com.gardazo.print.QPOSPrintService;
import com.gardazo.print.ResponsePacket;
import com.gardazo.print.VposPrint;

/**
 * The MP600/D60 printer's protocol. Each request is one CommandPacket (ID 0x21, code 0x50, the
 * timeout byte the caller's timeout) and waits for its answer (ID 0x24, same code and sub code)
 * before the next goes out:
 * <ul>
 * <li>sub 0x01, print: data = width in dots (2 bytes), rows in this part (2), then the rows, one
 * bit a dot, width / 8 bytes a row. An image goes out in parts so that no frame passes 2048
 * bytes.</li>
 * <li>sub 0x02, stop: no data.</li>
 * <li>sub 0x03, settings: data = density command, density level, speed command, speed level,
 * temperature command, temperature (2), voltage command, voltage (2), status command, status (1):
 * 12 bytes. Command 00 leaves the field alone, 01 reads it, 02 writes it.</li>
 * </ul>
 * Answers to print and stop carry the paper status (00 ready, 01 no paper) and the rows printed
 * (2); the answer to settings carries the 12 bytes with the value of each field asked for.
 */
public class Mp600Printer {
	private static final int CODE_PRINTER = 0x50;
	private static final int SUB_PRINT = 0x01;
	private static final int SUB_STOP = 0x02;
	private static final int SUB_SETTINGS = 0x03;
	private static final int MAX_FRAME = 2048;
	/** frame bytes around the data: 9 of header, 1 check byte */
	private static final int FRAME_OVERHEAD = 10;

	private static final int ID_ANSWER = 0x24;

	private static Mp600Printer instance;

	private QPOSPrintService printService;

	public static synchronized Mp600Printer getInstance() {
		if (instance == null) {
			instance = new Mp600Printer();
		}
		return instance;
	}

	public void setPrintService(QPOSPrintService printService) {
		this.printService = printService;
	}

	/**
	 * Sends the request of state "0x01" (print), "0x02" (stop) or "0x03" (settings) and reports
	 * its answer.
	 */
	public void sendPrintCommand(VposPrint pos, int timeout, String state, String width, String height,
			String data, String densityCommand, String densityLevel, String speedCommand, String speedLevel,
			String temperatureCommand, String temperatureValue, String voltageCommand, String voltageValue,
			String statusCommand, String statusValue) {
		if ("0x01".equals(state)) {
			printImage(pos, timeout, ByteUtils.toInt(ByteUtils.hexToBytes(width)),
					ByteUtils.toInt(ByteUtils.hexToBytes(height)), ByteUtils.hexToBytes(data));
		} else if ("0x02".equals(state)) {
			ResponsePacket reply = request(pos, timeout, SUB_STOP, new byte[0]);
			if (printService.checkCmdId(reply)) {
				printService.onQposReturnPrintResult(isPrinted(reply), statusOf(reply));
			}
		} else if ("0x03".equals(state)) {
			String[] commands = { densityCommand, speedCommand, temperatureCommand, voltageCommand, statusCommand };
			ResponsePacket reply = request(pos, timeout, SUB_SETTINGS, ByteUtils.hexToBytes(densityCommand
					+ densityLevel + speedCommand + speedLevel + temperatureCommand + temperatureValue
					+ voltageCommand + voltageValue + statusCommand + statusValue));
			if (!printService.checkCmdId(reply)) {
				return;
			}
			boolean success = reply.getCmdID() == ID_ANSWER;
			// offset and size of each value in the 12 bytes
			int[][] values = { { 1, 1 }, { 3, 1 }, { 5, 2 }, { 8, 2 }, { 11, 1 } };
			for (int i = 0; i < commands.length; i++) {
				if ("00".equals(commands[i])) {
					continue;
				}
				String value = ByteUtils.bytesToHex(reply.copyRange(values[i][0], values[i][1]));
				switch (i) {
				case 0:
					printService.onQposReturnPrintDensityResult(success, value);
					break;
				case 1:
					printService.onQposReturnPrintSpeedResult(success, value);
					break;
				case 2:
					printService.onQposReturnPrintTemperatureResult(success, value);
					break;
				case 3:
					printService.onQposReturnPrintVoltageResult(success, value);
					break;
				default:
					printService.onQposReturnPrintStateResult(success, value);
					break;
				}
			}
		}
	}

	/**
	 * Sends the image in parts of as many rows as a frame holds; a part that is refused ends it.
	 */
	private void printImage(VposPrint pos, int timeout, int width, int height, byte[] dots) {
		int rowBytes = width / 8;
		int rowsPerFrame = (MAX_FRAME - FRAME_OVERHEAD - 4) / rowBytes;
		ResponsePacket reply;
		int row = 0;
		do {
			int rows = Math.min(rowsPerFrame, height - row);
			byte[] part = new byte[4 + rows * rowBytes];
			part[0] = (byte) (width >> 8);
			part[1] = (byte) width;
			part[2] = (byte) (rows >> 8);
			part[3] = (byte) rows;
			System.arraycopy(dots, row * rowBytes, part, 4, rows * rowBytes);
			reply = request(pos, timeout, SUB_PRINT, part);
			if (!printService.checkCmdId(reply)) {
				return;
			}
			row += rows;
		} while (row < height && isPrinted(reply));
		printService.onQposReturnPrintResult(isPrinted(reply), statusOf(reply));
	}

	private ResponsePacket request(VposPrint pos, int timeout, int sub, byte[] data) {
		// opens the port again where the answer before closed it (after closeDevice)
		pos.isConnected();
		pos.sendCommand(new CommandPacket(CODE_PRINTER, sub, timeout, data));
		return pos.receiveCommandWaitResult2(timeout);
	}

	private static boolean isPrinted(ResponsePacket reply) {
		return reply.getCmdID() == ID_ANSWER && reply.getByte(0) == 0;
	}

	private static String statusOf(ResponsePacket reply) {
		return ByteUtils.bytesToHex(new byte[] { reply.getByte(0) });
	}
}
