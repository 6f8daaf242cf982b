/*
 * Drives QPOSPrintService in UART mode against StandInSPManager, an in-process serial-port daemon
 * that Robolectric binds when the service asks for the remote daemon. The device model is set to
 * MP600. Each test opens the port through openUart or open, makes print or query calls, and then
 * waits through Recorder for the callback text the service delivers on the main looper. The daemon
 * answers each flushed frame from its own density, speed, temperature, voltage, paper and
 * row-count state, so expected strings such as "voltage true 1CE8" follow from those values. A few
 * tests reach into package-private state (printQueue, printPaused), or reach the UART's listener
 * through reflection, to check queueing and frame reading directly.
 */
package com.gardazo.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.gardazo.sp.ISPListener;
import com.gardazo.spdaemon.StandInSPManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;

/**
 * QPOSPrintService on an MP600 over the stand-in serial-port daemon.
 */
@RunWith(RobolectricTestRunner.class)
public class Mp600Test {
	private Application app;
	private StandInSPManager daemon;
	private QPOSPrintService service;
	private Recorder listener;

	@Before
	public void setUp() {
		// Calls made while the model is something other than MP600 end in INTERFACE_ERROR, as
		// otherModelsGetInterfaceError shows.
		ShadowBuild.setModel("MP600");
		app = RuntimeEnvironment.getApplication();
		daemon = new StandInSPManager();
		// Registration must come before setContext, because setContext makes the binding;
		// portStaysClosedWhenTheDaemonNamesNoUser relies on the same order when it registers
		// again.
		register(daemon);
		service = QPOSPrintService.getInstance(QPOSPrintService.CommunicationMode.UART);
		service.setDeviceModel(false);
		service.setPrintFlag(false);
		assertTrue(service.setContext(app));
		listener = new Recorder();
		service.initListener(new Handler(Looper.getMainLooper()), listener);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void register(StandInSPManager daemon) {
		// Robolectric answers a bindService whose intent equals this one with the given binder, so
		// the service talks to this daemon object.
		Intent intent = new Intent("android.intent.action.REMOTE_SERVICE").setPackage("com.gardazo.spdaemon");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.gardazo.spdaemon", "SPService"), daemon);
	}

	@After
	public void tearDown() {
		service.closeUart();
	}

	private void openUart() {
		service.openUart();
		// Unlike open(), openUart reports its result through the listener, so the test can wait
		// for "connected".
		listener.awaitEvent("connected");
	}

	private static Bitmap blackBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		return bitmap;
	}

	@Test
	public void startGivesTheServiceForUartOnly() {
		assertNotNull(service);
		assertNull(QPOSPrintService.getInstance(QPOSPrintService.CommunicationMode.UNKNOW));
		assertNotNull(QPOSPrintService.getInstance(QPOSPrintService.CommunicationMode.UART));
	}

	@Test
	public void linkOpensAndClosesThePort() {
		openUart();
		assertEquals(app.getPackageName(), daemon.getCurrentUsedPackageName());
		service.closeUart();
		listener.awaitEvent("disconnected");
		// The daemon's finish resets its holder to the empty string when the closing package is
		// the holder.
		assertEquals("", daemon.getCurrentUsedPackageName());

		service.open();
		assertEquals(app.getPackageName(), daemon.getCurrentUsedPackageName());
		service.close();
		assertEquals("", daemon.getCurrentUsedPackageName());

		service.setDeviceAddress("/dev/ttyS3");
		service.open();
		// release frees the port just as close does.
		service.release();
		assertEquals("", daemon.getCurrentUsedPackageName());
		service.closeDevice();
		assertFalse(service.resetQPOS());
		assertTrue(service.resetPosStatus());
		assertEquals("1.0.0", QPOSPrintService.getSdkVersion());
	}

	@Test
	public void printTextDrawsAndSendsIt() {
		openUart();
		service.setPrintStyle(100, 1);
		service.setPrintStyle(101, 24);
		service.setPrintStyle(105, 1);
		service.printText("Hello\nWorld");
		listener.awaitEvent("print true 00");
		// Two lines at size 24 need more than 24 dot rows, so this passes only if both lines were
		// drawn.
		assertTrue(daemon.getRowsPrinted() > 24);
	}

	@Test
	public void printBitmapSendsEveryRowInParts() {
		openUart();
		// 150 rows of 48 bytes: more than one 2048-byte frame holds
		service.printBitmap(blackBitmap(384, 150));
		service.printBarCode(blackBitmap(200, 20));
		service.printQRCode(blackBitmap(500, 30));
		// The daemon counts a frame's rows only when width / 8 × rows equals its data length minus
		// the 4 header bytes, and only while paper is in. The total 150 + 20 + 30 = 200 is reached
		// only if every row of all three images arrives in frames of that shape.
		Recorder.await(() -> daemon.getRowsPrinted() == 200);
		// Each of the three jobs ends with its own print result.
		Recorder.await(() -> listener.events.stream().filter("print true 00"::equals).count() == 3);
	}

	@Test
	public void stopDropsTheQueueAndSendsTheStopRequest() {
		openUart();
		// While paused, images stay in printQueue, where the test can put them and read them.
		service.printPaused = true;
		service.printQueue = new ArrayList<>();
		service.printQueue.add(new PrintImage("0180", "01", "00"));
		service.setPrintFlag(true);
		// With the print flag set, stopPrint keeps the one queued image. Once the flag is cleared,
		// stopPrint sets the queue to null and sends the stop request, whose reply is the print
		// result awaited below.
		service.stopPrint();
		assertEquals(1, service.printQueue.size());

		service.setPrintFlag(false);
		service.stopPrint();
		service.printPaused = false;
		assertNull(service.printQueue);
		listener.awaitEvent("print true 00");
	}

	@Test
	public void densityIsSetAndRead() {
		openUart();
		service.setPrintDensity(5);
		// the level goes out with the next request
		service.getPrinterStatus();
		listener.awaitEvent("density true 05");
		// Events stay in the list, so without clearing it the first density event would satisfy
		// the next wait at once.
		listener.events.clear();
		service.getPrintDensity();
		listener.awaitEvent("density true 05");
	}

	@Test
	public void speedIsSetAndRead() {
		openUart();
		service.setPrintSpeed(3);
		service.getPrintVoltage();
		listener.awaitEvent("speed true 03");
		listener.events.clear();
		service.getPrintSpeed();
		listener.awaitEvent("speed true 03");
	}

	@Test
	public void temperatureIsRead() {
		openUart();
		service.getPrintTemperature();
		// The daemon's temperature of 35 comes back as the two bytes 00 23.
		listener.awaitEvent("temperature true 0023");
	}

	@Test
	public void voltageIsRead() {
		openUart();
		service.getPrintVoltage();
		// The daemon's voltage 7400 is 0x1CE8, sent high byte first.
		listener.awaitEvent("voltage true 1CE8");
	}

	@Test
	public void printerStatusTellsThePaper() {
		openUart();
		daemon.setPaperOut(true);
		service.getPrinterStatus();
		// The last byte of the daemon's sub 0x03 reply is 1 while paper is out.
		listener.awaitEvent("state true 01");
	}

	@Test
	public void portStaysClosedWhenTheDaemonNamesNoUser() {
		register(new StandInSPManager() {
			@Override
			public synchronized String getCurrentUsedPackageName() {
				// This daemon still grants the port in start; only its holder query returns null.
				return null;
			}
		});
		service.setContext(app);
		shadowOf(Looper.getMainLooper()).idle();
		service.openUart();
		listener.awaitEvent("disconnected");
		assertFalse(listener.events.contains("connected"));
	}

	/** The UART after a stop request, its reply still in the read buffer. */
	private VPosServiceUart afterStopExchange() {
		openUart();
		service.stopPrint();
		listener.awaitEvent("print true 00");
		return VPosServiceUart.getInstance();
	}

	@Test
	public void checkResponseComparesTheReplyInHand() {
		VPosServiceUart uart = afterStopExchange();
		// With no rows printed and paper in, the daemon answers the stop request with ID 0x24,
		// code 0x50, sub 0x02, timeout 5 and three zero status bytes. This packet is built to
		// match that frame, while "4D00" matches nothing.
		assertTrue(uart.checkResponse(ByteUtils.bytesToHex(new CommandPacket(0x24, 0x50, 2, 5, new byte[3]).getBytes())));
		assertFalse(uart.checkResponse("4D00"));
	}

	@Test
	public void unfinishedSecondFrameEndsTheReadOnQuit() throws Exception {
		VPosServiceUart uart = afterStopExchange();
		// ispListener is the listener the UART handed to the daemon; calling its read pushes bytes
		// in just as the daemon does.
		java.lang.reflect.Field field = VPosServiceUart.class.getDeclaredField("ispListener");
		field.setAccessible(true);
		// the head of a second frame follows the reply, and its rest never comes
		((ISPListener) field.get(uart)).read(new byte[] { 0x4D, 0, 9 });
		// Without the quit flag, read would keep waiting for the other 10 bytes and the thread
		// would still be alive after the 2 s join.
		uart.setNeedQuit(true);
		Thread reader = new Thread(uart::read);
		reader.setDaemon(true);
		reader.start();
		reader.join(2000);
		assertFalse(reader.isAlive());
	}

	@Test
	public void portTakenByAnotherAppIsReportedBusy() throws Exception {
		service.open();
		// With userType 6 the daemon gives the port to com.other.app and calls the service's
		// listener with onStatus(6), which surfaces as DEVICE_BUSY.
		daemon.start(6, "com.other.app", null);
		listener.awaitEvent("error DEVICE_BUSY");
	}

	@Test
	public void d20LinesReadZeroWithoutTheirFiles() {
		// Under Robolectric these reads give "0", and writing 1 to the reset line does not change
		// what is read back.
		assertEquals("0", QPOSPrintService.d20CtsStateRead());
		assertEquals("0", QPOSPrintService.d20RstRead());
		QPOSPrintService.d20Rst(1);
		assertEquals("0", QPOSPrintService.d20RstRead());
	}

	@Test
	public void listenerExtendingCQPOSPrintServiceGetsWhatItOverrides() {
		boolean[] connected = new boolean[1];
		// The one-argument initListener takes no handler, yet the overridden connect callback
		// still arrives.
		service.initListener(new CQPOSPrintService() {
			@Override
			public void onRequestQposConnected() {
				connected[0] = true;
			}
		});
		service.openUart();
		Recorder.await(() -> connected[0]);
	}

	private static ResponsePacket reply(int id) {
		// The packets built here differ only in their ID, so checkCmdId sees each ID with
		// everything else unchanged.
		return new ResponsePacket(new Packet(new CommandPacket(id, 0x50, 1, 5).getBytes()));
	}

	@Test
	public void checkCmdIdReportsErrorIdsAndAMissingAnswer() {
		ShadowBuild.setModel("X1");
		service.setPosExistFlag(true);
		assertTrue(service.checkCmdId(reply(0x24)));
		assertTrue(service.checkCmdId(reply(0x25)));
		assertTrue(service.checkCmdId(reply(0x35)));
		assertTrue(service.checkCmdId(reply(0x00)));
		assertFalse(service.checkCmdId(null));
		// Errors arrive through the main-looper handler, so idle() delivers them before the
		// comparison. The five checks give four events, in call order.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(java.util.Arrays.asList("error CMD_TIMEOUT", "error CMD_NOT_AVAILABLE",
				"error CMD_NOT_AVAILABLE", "error TIMEOUT"), listener.events);
	}

	@Test
	public void otherModelsGetInterfaceError() {
		ShadowBuild.setModel("X1");
		service.open();
		// On this model, open and the three-argument setPrintStyle each report INTERFACE_ERROR.
		service.setPrintStyle(100, 1, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(java.util.Arrays.asList("error INTERFACE_ERROR", "error INTERFACE_ERROR"), listener.events);
	}

	/** Dark dots of the text as drawn and queued: {leftmost x, rightmost x, rows, count}. */
	private int[] drawn(String text) {
		service.printText(text);
		PrintImage image = service.printQueue.remove(0);
		byte[] dots = ByteUtils.hexToBytes(image.getImageData());
		// Leftmost starts at 384 and rightmost at -1, so the first dark dot replaces both. The row
		// count is bytes / 48, since each 384-dot row packs into 48 bytes.
		int[] found = { 384, -1, dots.length / 48, 0 };
		for (int i = 0; i < dots.length * 8; i++) {
			// Bits run most significant first: for i = 400, the byte is 50 and the mask is 0x80,
			// giving x = 400 % 384 = 16 in row 1.
			if ((dots[i / 8] & (0x80 >> (i % 8))) != 0) {
				found[0] = Math.min(found[0], i % 384);
				found[1] = Math.max(found[1], i % 384);
				found[3]++;
			}
		}
		// The queued height, in hex, must equal the number of rows in the data.
		assertEquals(Integer.parseInt(image.getHeight(), 16), found[2]);
		return found;
	}

	@Test
	public void printStyleKeysReachTheDrawnText() {
		// Pausing keeps each drawn image in printQueue, where drawn() removes it; finally makes
		// sure the pause is lifted again.
		service.printPaused = true;
		try {
			service.setPrintStyle(101, 24);
			service.setPrintStyle(105, 0);
			service.setPrintStyle(100, 0);
			int[] left = drawn("Hi");
			service.setPrintStyle(100, 1);
			int[] centre = drawn("Hi");
			service.setPrintStyle(100, 2);
			int[] right = drawn("Hi");
			// With key 100 set to 0, 1 and 2, the text sits at the left edge, around dot 192, and
			// at the right edge of the 384-dot row.
			assertTrue(left[0] < 10 && left[1] < 100);
			assertTrue(centre[0] > 150 && centre[1] < 234);
			assertTrue(right[0] > 284 && right[1] > 370);

			service.setPrintStyle(105, 1);
			// Key 105 at 1 darkens more dots than at 0, and size 48 takes more rows than size 24.
			assertTrue(drawn("Hi")[3] > right[3]);
			service.setPrintStyle(101, 48);
			assertTrue(drawn("Hi")[2] > right[2]);
			service.setPrintStyle(101, 24, fontFile("CutiveMono.ttf"));
			int[] mono = drawn("iiii");
			service.setPrintStyle(101, 24, null);
			int[] normal = drawn("iiii");
			// In a monospaced font each i is as wide as any other letter, so four of them span
			// more than half again their width in the default font.
			assertTrue(mono[1] - mono[0] > (normal[1] - normal[0]) * 3 / 2);
		} finally {
			service.printPaused = false;
		}
	}

	/** A font file of the ones Robolectric unpacks for its native graphics. */
	private static String fontFile(String name) {
		// Robolectric unpacks its native graphics assets into subdirectories of this directory in
		// the system temp dir; each subdirectory is searched for fonts/<name>.
		java.io.File[] dirs = new java.io.File(System.getProperty("java.io.tmpdir"), "robolectric-nativeruntime-assets")
				.listFiles();
		for (java.io.File dir : dirs) {
			java.io.File font = new java.io.File(dir, "fonts/" + name);
			if (font.exists()) {
				return font.getPath();
			}
		}
		throw new AssertionError(name + " not found");
	}
}
