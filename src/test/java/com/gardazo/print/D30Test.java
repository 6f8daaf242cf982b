package com.gardazo.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.action.printerservice.ActionPrinter;
import com.action.printerservice.ErrorCode;
import com.action.printerservice.IPrinterCallback;
import com.action.printerservice.StandInPrinterService;
import com.gardazo.print.d30.PrintCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * QPOSPrintService on a D30, through ActionPrinter bound to the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class D30Test {
	private Application app;
	private StandInPrinterService printerService;
	private QPOSPrintService service;
	private Recorder listener;
	/**
	 * Filled by resultState in arrival order; tests read it by index, so entries from an earlier
	 * print stay ahead of later ones.
	 */
	private final List<String> results = new ArrayList<>();

	private final QPOSPrintService.OnReturnPrintResultState resultState = new QPOSPrintService.OnReturnPrintResultState() {
		@Override
		public void onPrintStart() {
			results.add("start");
		}

		@Override
		public void onPrintFinish(int index) {
			results.add("finish " + index);
		}

		@Override
		public void onPrintError(int index, String error) {
			results.add("error " + index + " " + error);
		}
	};

	@Before
	public void setUp() {
		ShadowBuild.setModel("D30");
		app = RuntimeEnvironment.getApplication();
		printerService = new StandInPrinterService();
		register(printerService);
		service = QPOSPrintService.getInstance(QPOSPrintService.CommunicationMode.UART);
		// false keeps the service off the Bluetooth path that Mp5801Test switches on.
		service.setDeviceModel(false);
		listener = new Recorder();
		// The Handler puts Recorder's callbacks on the main looper, so they reach listener.events
		// only when that looper is idled.
		service.initListener(new Handler(Looper.getMainLooper()), listener);
	}

	private void register(StandInPrinterService printerService) {
		Intent intent = new Intent("com.action.printerservice.ACTION_PRINTER").setPackage("com.action.printerservice");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.action.printerservice", "PrinterService"), printerService);
	}

	private ActionPrinter bound(ActionPrinter printer) {
		printer.bind();
		// The bind's connection is posted to the main looper; until this idle the ActionPrinter
		// has not received it.
		shadowOf(Looper.getMainLooper()).idle();
		service.setActionPrinter(printer);
		return printer;
	}

	private static Bitmap bitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void bindHandsThePrinterOn() throws Exception {
		ActionPrinter printer = bound(ActionPrinter.getInstance(app));
		// Once made, the instance comes back even for a null context.
		assertSame(printer, ActionPrinter.getInstance(null));
		assertEquals(384, printer.getPrinterPaperWidth());
		printer.unbind();
	}

	@Test
	public void printReportsTheLinesOfTheBuffer() {
		bound(new ActionPrinter(app));
		service.printText("Total\n12.50");
		service.printBitmap(bitmap(8, 8), 100);
		service.printBarCode("123456", "CODE_39", 2, 60);
		service.printQRCode("https://example.invalid", "QR_CODE", 120, "M");
		service.setReturnPrintState(resultState);
		// Four calls give five lines: the line break in the text makes it two.
		assertEquals(Arrays.asList("start", "finish 5"), results);
		assertTrue(printerService.getBuffer().isEmpty());

		printerService.setPaperOut(true);
		service.printText("again");
		service.setReturnPrintState(resultState);
		// Index 2, since the first print's two entries stay in results.
		assertEquals("error 1 NO PAPER(1)", results.get(2));
	}

	@Test
	public void lostServiceIsReportedAsAPrintError() {
		// print throws DeadObjectException, which reaches resultState as error index 99 with
		// ErrorCode's text for that code.
		register(new StandInPrinterService() {
			@Override
			public synchronized void print(IPrinterCallback listener) throws RemoteException {
				throw new DeadObjectException();
			}
		});
		bound(new ActionPrinter(app));
		service.printText("a");
		service.setReturnPrintState(resultState);
		assertEquals(Arrays.asList("error 99 UNKOWN_ERROR(99)"), results);
	}

	@Test
	public void helperFillsDefaultsForNullTypesAndZeroSizes() {
		bound(new ActionPrinter(app));
		service.printBitmap(bitmap(8, 4), 0);
		service.printBarCode(" 42 ", null, 0, 0);
		service.printQRCode("x", null, 0, null);
		// Defaults traced: size 0 gives 50; a null barcode type gives CODE_128 at 72x10, with " 42
		// " trimmed to 42; a null QR type gives QR_CODE at 70 with level H.
		assertEquals(Arrays.asList("bitmap 8x4 50", "barcode CODE_128 72x10 42", "2d QR_CODE 70 H x"),
				printerService.getBuffer());
	}

	@Test
	public void styleParameterFeedAndStopReachTheService() {
		bound(new ActionPrinter(app));
		service.setPrintStyle(100, 1);
		// Key 3 lands as service parameter 1, and setLineFeed(2) queues two feed entries.
		service.setParameter(3, 5);
		service.printText("a");
		service.setLineFeed(2);
		assertEquals(Integer.valueOf(1), printerService.getStyle(100));
		assertEquals(Integer.valueOf(5), printerService.getParameter(1));
		assertEquals(Arrays.asList("text a", "feed", "feed"), printerService.getBuffer());
		service.stopPrint();
		assertTrue(printerService.getBuffer().isEmpty());
	}

	@Test
	public void otherModelsGetInterfaceError() {
		ShadowBuild.setModel("MP5801");
		service.setParameter(3, 5);
		service.setLineFeed(2);
		service.setReturnPrintState(resultState);
		// The model is switched after setUp, so each of the three calls is refused with one
		// INTERFACE_ERROR; the idle is needed because those reports go through the main-looper
		// Handler.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("error INTERFACE_ERROR", "error INTERFACE_ERROR", "error INTERFACE_ERROR"),
				listener.events);
	}

	@Test
	public void actionPrinterTalksToTheService() throws Exception {
		ActionPrinter printer = bound(new ActionPrinter(app));
		printer.addTableRow(new String[] { "Tea", "2" }, new int[] { 3, 1 }, new int[] { 0, 2 });
		assertEquals(Arrays.asList("row [Tea, 2] [3, 1] [0, 2]"), printerService.getBuffer());
		int[] finished = new int[1];
		// The bytes hold two lines, and the callback gets 2.
		printer.send("A\nB\n".getBytes(), new PrintCallback() {
			@Override
			public void onPrintFinish(int allPrintLines) {
				finished[0] = allPrintLines;
			}
		});
		assertEquals(2, finished[0]);
		assertEquals(48, printer.getPrintedHeight());
		assertEquals("stand-in 1.0", printer.getPrinterServiceVersion());
	}

	@Test
	public void errorCodeNamesItsCodes() {
		// valueOfString gives the name followed by the code in brackets.
		assertEquals("NO PAPER(1)", ErrorCode.valueOfString(ErrorCode.NO_PAPER));
		assertEquals("OVERHEATING_TIMEOUT(10)", ErrorCode.valueOfString(ErrorCode.OVERHEATING_TIMEOUT));
		assertEquals("PRINTING(11)", ErrorCode.valueOfString(ErrorCode.PRINTING));
	}
}
