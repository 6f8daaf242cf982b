/*
 * Records each listener callback as a short string, such as "density true 05", in arrival order,
 * and lets a test wait until a given string or any condition appears. Waiting drives Robolectric's
 * paused main looper forward in 10 ms steps, so callbacks posted through a main-looper handler
 * run. It also sleeps in real time, so the service's other threads can progress. If the condition
 * does not hold within 20 s, the wait fails with "timed out".
 */
package com.gardazo.print;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A listener that keeps every callback as text, e.g. "print true 00", for the tests to wait on.
 */
class Recorder extends CQPOSPrintService {
	/**
	 * Callbacks may add from the service's threads while a test reads the list; a copy-on-write
	 * list allows both.
	 */
	final List<String> events = new CopyOnWriteArrayList<>();

	/** Runs the main looper until the condition holds, at most 20 s. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// The condition is checked before any looper step, so one that already holds returns
			// without running anything.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void awaitEvent(String event) {
		// Matching is on the whole string, and earlier events count too, which is why tests clear
		// the list before waiting for a repeat.
		await(() -> events.contains(event));
	}

	@Override
	public void onRequestQposConnected() {
		events.add("connected");
	}

	@Override
	public void onRequestQposDisconnected() {
		events.add("disconnected");
	}

	@Override
	public void onError(QPOSPrintService.Error errorState) {
		events.add("error " + errorState);
	}

	@Override
	public void onQposReturnPrintResult(boolean isSuccess, String result) {
		events.add("print " + isSuccess + " " + result);
	}

	@Override
	public void onQposReturnPrintDensityResult(boolean isSuccess, String result) {
		events.add("density " + isSuccess + " " + result);
	}

	@Override
	public void onQposReturnPrintSpeedResult(boolean isSuccess, String result) {
		events.add("speed " + isSuccess + " " + result);
	}

	@Override
	public void onQposReturnPrintTemperatureResult(boolean isSuccess, String result) {
		events.add("temperature " + isSuccess + " " + result);
	}

	@Override
	public void onQposReturnPrintVoltageResult(boolean isSuccess, String result) {
		events.add("voltage " + isSuccess + " " + result);
	}

	@Override
	public void onQposReturnPrintStateResult(boolean isSuccess, String result) {
		events.add("state " + isSuccess + " " + result);
	}
}
