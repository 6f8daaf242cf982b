package com.gardazo.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.gardazo.helper.printer.Device;
import com.gardazo.helper.printer.PrintService;
import com.gardazo.helper.printer.PrinterClass;
import com.gardazo.helper.printer.StandInBluetoothPrinter;
import com.gardazo.print.mp5801.StatusParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * QPOSPrintService with an MP5801 Bluetooth printer handed in by the app.
 */
@RunWith(RobolectricTestRunner.class)
public class Mp5801Test {
	private static final String MAC = "00:11:22:33:44:55";
	private Application app;
	private StandInBluetoothPrinter printer;
	private QPOSPrintService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		printer = new StandInBluetoothPrinter(
				Arrays.asList(new Device("MP5801", MAC), new Device("Other", "66:77:88:99:AA:BB")));
		service = QPOSPrintService.getInstance();
		service.setDeviceModel(true);
		service.setPrintClass(printer);
	}

	@After
	public void tearDown() {
		// Puts the service back off the Bluetooth path for the tests that follow.
		service.setDeviceModel(false);
	}

	private void connect() {
		service.open(app);
		service.connect(MAC);
	}

	@Test
	public void scanListsAndConnectsToThePrinter() {
		service.open(app);
		service.scan();
		service.stopScan();
		assertEquals(2, service.getDeviceList().size());
		assertFalse(service.synConnect("01:02:03:04:05:06", 1));
		assertTrue(service.synConnect(MAC, 1));
		assertTrue(service.close(app));
		assertEquals(0, printer.getState());
		// After close, connect does nothing until open is called again; open then connect gives
		// state 3.
		service.connect(MAC);
		assertEquals(0, printer.getState());
		service.open(app);
		service.connect(MAC);
		assertEquals(3, printer.getState());
	}

	@Test
	public void printsTextImagesAndCodes() {
		connect();
		service.printText("Receipt");
		service.printQRCode(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		// Key 100 sets alignment, 2 giving right; text and images go to getLines, not to the raw
		// bytes.
		service.setPrintStyle(100, 2);
		assertEquals(Arrays.asList("Receipt", "image 16x16"), printer.getLines());
		assertEquals(PrinterClass.Alignment.ALIGN_RIGHT, printer.getAlignment());
		service.printBarCode("A1");
		// GS k, type 0x49, length 2, then the ASCII text; afterwards the alignment is back to
		// left.
		assertArrayEquals(new byte[] { 0x1D, 0x6B, 0x49, 2, 'A', '1' }, printer.getPrinted());
		assertEquals(PrinterClass.Alignment.ALIGN_LEFT, printer.getAlignment());
	}

	@Test
	public void printBitmapSendsEscStarBands() {
		connect();
		Bitmap bitmap = Bitmap.createBitmap(8, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		for (int y = 0; y < 30; y++) {
			bitmap.setPixel(0, y, Color.BLACK);
		}
		bitmap.setPixel(7, 1, Color.BLACK);
		service.printBitmap(bitmap);
		// two bands of 24 rows, the second holding rows 24-29 only
		byte[] expected = new byte[3 + 2 * (5 + 24 + 1)];
		// Band 1: ESC 3 0 for zero line spacing, then ESC * mode 33 with 8 columns (nL 8, nH 0),
		// three bytes a column, top dot in the high bit; column 0 is dark in all 24 rows, so FF FF
		// FF.
		System.arraycopy(new byte[] { 0x1B, 0x33, 0, 0x1B, '*', 33, 8, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, 0,
				expected, 0, 11);
		// Pixel (7, 1) falls in column 7's first byte, index 8 + 7 * 3 = 29, second bit from the
		// top: 0x40.
		expected[8 + 7 * 3] = 0x40;
		// Index 32 = 3 + 5 + 24, the line feed ending band 1.
		expected[32] = '\n';
		// Band 2 starts at 33; rows 24 to 29 of column 0 fill the top six bits, 0xFC, and the rest
		// stays zero.
		System.arraycopy(new byte[] { 0x1B, '*', 33, 8, 0, (byte) 0xFC }, 0, expected, 33, 6);
		expected[expected.length - 1] = '\n';
		assertArrayEquals(expected, printer.getPrinted());
	}

	@Test
	public void printStyleSetsLineSpacingAndCharacterSize() {
		connect();
		service.setPrintStyle(102, 30);
		service.setPrintStyle(101, 0x11);
		// 102 gives ESC 3 n line spacing and 101 gives GS ! n character size, sent in call order.
		assertArrayEquals(new byte[] { 0x1B, 0x33, 30, 0x1D, 0x21, 0x11 }, printer.getPrinted());
	}

	@Test
	public void barCodeRefusesTextThatIsNotAscii() {
		connect();
		// The é makes the text non-ASCII, so nothing is sent at all.
		service.printBarCode("Café");
		assertEquals(0, printer.getPrinted().length);
	}

	@Test
	public void nothingIsPrintedBeforeThePrinterIsReady() {
		// Opened but not connected: prints are dropped and the status is null.
		service.open(app);
		service.printText("early");
		service.printBarCode("1");
		service.printBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		assertTrue(printer.getLines().isEmpty());
		assertEquals(0, printer.getPrinted().length);
		assertEquals(null, service.getMP5801PrinterStatus());
	}

	@Test
	public void statusTellsThePaper() {
		connect();
		assertEquals("has paper", service.getMP5801PrinterStatus().get("Status"));
		printer.setPaperOut(true);
		assertEquals("no paper", service.getMP5801PrinterStatus().get("Status"));
		// After this full-width 120-row image the status reads Buffer full and the static
		// PrintService.isFUll is true.
		service.printBitmap(Bitmap.createBitmap(384, 120, Bitmap.Config.ARGB_8888));
		assertEquals("Buffer full", service.getMP5801PrinterStatus().get("Status"));
		assertTrue(PrintService.isFUll);
	}

	@Test
	public void statusParserReadsEachAnswer() {
		assertEquals("Buffer null", StatusParser.parseStatus(new byte[] { 0x11, 0, 12 }).get("Status"));
		// Parsing the buffer-null answer leaves the static flag false even after
		// statusTellsThePaper has set it.
		assertFalse(PrintService.isFUll);
		assertEquals("High temperature", StatusParser.parseStatus(new byte[] { 0x04 }).get("Status"));
		assertEquals("Low power", StatusParser.parseStatus(new byte[] { 0x02, 0, 0 }).get("Status"));
		// Text answers are read by their prefix: current gives voltage and a percentage, temp the
		// temperature.
		Hashtable<String, String> power = StatusParser.parseStatus("current: 4100".getBytes());
		assertEquals("4100", power.get("voltage"));
		assertEquals("150%", power.get("Percentage of electricity"));
		assertEquals("45", StatusParser.parseStatus("temp: 45".getBytes()).get("Temperature"));
		// w: answers change the static PrintService.imageWidth, 800 giving 72 and 580 giving 48;
		// the value stays set after the call.
		StatusParser.parseStatus("w:800".getBytes());
		assertEquals(72, PrintService.imageWidth);
		StatusParser.parseStatus("w:580".getBytes());
		assertEquals(48, PrintService.imageWidth);
	}
}
