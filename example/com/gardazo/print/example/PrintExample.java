package com.gardazo.print.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.action.printerservice.ActionPrinter;
import com.action.printerservice.StandInPrinterService;
import com.gardazo.helper.printer.Device;
import com.gardazo.helper.printer.StandInBluetoothPrinter;
import com.gardazo.print.CQPOSPrintService;
import com.gardazo.print.QPOSPrintService;
import com.gardazo.spdaemon.StandInSPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK as an app uses it, on the three printer families. Robolectric stands in for the device:
 * the host's part binds the stand-ins of stubs/ for the printer services and makes a Bluetooth
 * printer. Run it with: mvn -B test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
	/**
	 * Counts callbacks since the last waitFor; waitFor sets it back to zero, so each count it is
	 * given is the number the requests since the previous wait should bring.
	 */
	private final AtomicInteger results = new AtomicInteger();

	/** Prints each callback as it arrives. */
	private final CQPOSPrintService listener = new CQPOSPrintService() {
		@Override
		public void onRequestQposConnected() {
			show("connected");
		}

		@Override
		public void onRequestQposDisconnected() {
			show("disconnected");
		}

		@Override
		public void onError(QPOSPrintService.Error errorState) {
			show("error " + errorState);
		}

		@Override
		public void onQposReturnPrintResult(boolean isSuccess, String result) {
			show("print result " + isSuccess + " status " + result);
		}

		@Override
		public void onQposReturnPrintDensityResult(boolean isSuccess, String result) {
			show("density " + isSuccess + " " + result);
		}

		@Override
		public void onQposReturnPrintSpeedResult(boolean isSuccess, String result) {
			show("speed " + isSuccess + " " + result);
		}

		@Override
		public void onQposReturnPrintTemperatureResult(boolean isSuccess, String result) {
			show("temperature " + isSuccess + " " + result);
		}

		@Override
		public void onQposReturnPrintVoltageResult(boolean isSuccess, String result) {
			show("voltage " + isSuccess + " " + result);
		}

		@Override
		public void onQposReturnPrintStateResult(boolean isSuccess, String result) {
			show("printer state " + isSuccess + " " + result);
		}
	};

	/**
	 * Every listener callback comes through here, and the counter step is what waitFor polls.
	 */
	private void show(String result) {
		System.out.println("  " + result);
		results.incrementAndGet();
	}

	/** Lets the main looper deliver results until count of them have come, at most 20 s. */
	private void waitFor(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (results.get() < count && System.currentTimeMillis() < end) {
			// idleFor moves the main looper's clock on 10 ms and runs what falls due; the real
			// sleep lets the wall-clock deadline advance between rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// The reset happens whether the count was reached or the 20 s ran out, so a missing
		// callback shows only as an absent line, and one arriving late counts towards the next
		// wait.
		results.set(0);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the host's part: the printer services of the device
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("android.intent.action.REMOTE_SERVICE").setPackage("com.gardazo.spdaemon"),
				new ComponentName("com.gardazo.spdaemon", "SPService"), new StandInSPManager());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.action.printerservice.ACTION_PRINTER").setPackage("com.action.printerservice"),
				new ComponentName("com.action.printerservice", "PrinterService"), new StandInPrinterService());
		// 384 dots wide, BitmapRenderer.PRINT_WIDTH, the MP600 row width; eraseColor makes every
		// pixel dark.
		Bitmap logo = Bitmap.createBitmap(384, 60, Bitmap.Config.ARGB_8888);
		logo.eraseColor(Color.BLACK);

		System.out.println("MP600, SDK " + QPOSPrintService.getSdkVersion());
		// The model is set before each family's calls because the service answers by it; D30Test
		// shows other models getting INTERFACE_ERROR for D30 calls.
		ShadowBuild.setModel("MP600");
		QPOSPrintService service = QPOSPrintService.getInstance(QPOSPrintService.CommunicationMode.UART);
		service.setContext(app);
		service.initListener(listener);
		// Runs what setContext and initListener posted to the main looper before the port is
		// opened.
		shadowOf(Looper.getMainLooper()).idle();
		service.openUart();
		waitFor(1);
		service.setPrintStyle(100, 1);
		service.setPrintStyle(101, 24);
		service.printText("GARDAZO PRINT\nThank you");
		waitFor(1);
		service.printBitmap(logo);
		waitFor(1);
		// a level set goes out with the next request; each read stays on for the later requests
		service.setPrintDensity(3);
		service.getPrintTemperature();
		// Two callbacks: the density written with this request and the temperature read.
		waitFor(2);
		service.getPrintDensity();
		waitFor(2);
		service.getPrintSpeed();
		// Three: density and temperature stay on and speed joins them.
		waitFor(3);
		service.getPrintVoltage();
		waitFor(4);
		service.getPrinterStatus();
		// All five fields now come back, one callback each.
		waitFor(5);
		service.stopPrint();
		waitFor(1);
		service.closeUart();
		waitFor(1);

		System.out.println("D30");
		ShadowBuild.setModel("D30");
		ActionPrinter actionPrinter = ActionPrinter.getInstance(app);
		actionPrinter.bind();
		// Lets the bind's service connection arrive on the main looper before the printer is
		// handed to the service.
		shadowOf(Looper.getMainLooper()).idle();
		service.setActionPrinter(actionPrinter);
		service.printText("GARDAZO PRINT\nThank you");
		// A null type and zero sizes take the helper's defaults, CODE_128 at 72x10 as D30Test
		// shows.
		service.printBarCode("20261216", null, 0, 0);
		service.printQRCode("https://example.invalid/receipt/1", null, 0, null);
		// Setting the state callback is what prints the queued text and codes; progress comes as
		// onPrintStart, then onPrintFinish or onPrintError, as D30Test shows.
		service.setReturnPrintState(new QPOSPrintService.OnReturnPrintResultState() {
			@Override
			public void onPrintStart() {
				System.out.println("  print start");
			}

			@Override
			public void onPrintFinish(int index) {
				System.out.println("  print finish, lines " + index);
			}

			@Override
			public void onPrintError(int index, String error) {
				System.out.println("  print error " + error);
			}
		});

		System.out.println("MP5801");
		// Two devices, only one of them named MP5801; connect picks by MAC.
		StandInBluetoothPrinter bluetoothPrinter = new StandInBluetoothPrinter(Arrays.asList(
				new Device("MP5801", "00:11:22:33:44:55"), new Device("Headset", "66:77:88:99:AA:BB")));
		service.setDeviceModel(true);
		service.setPrintClass(bluetoothPrinter);
		// open must come before connect; Mp5801Test shows connect after close leaving the printer
		// unconnected.
		service.open(app);
		service.scan();
		System.out.println("  devices " + service.getDeviceList());
		service.connect("00:11:22:33:44:55");
		service.printText("GARDAZO PRINT");
		System.out.println("  printed " + bluetoothPrinter.getLines());
		System.out.println("  status " + service.getMP5801PrinterStatus());
	}
}
