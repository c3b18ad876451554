/*
 * Runs libbp through its public calls against Robolectric's shadow Bluetooth. Tests write bytes
 * into the shadow socket's input feeder as the monitor would, then idle the main looper so the
 * listener's callbacks land in the events list in order. The setUp step switches the adapter on
 * and installs a listener that records both readings and exceptions. Open failures are read from
 * events right after openDevice returns, without idling, so they must reach the listener during
 * that call.
 */
package com.android.etcomm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Drives libbp as an app does, with Robolectric's Bluetooth shadows as the phone and the monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class libbpTest {
	private static final String ADDRESS = "00:11:22:33:AA:BB";
	// What reached the listener on the main looper, in order.
	private final List<Object> events = new ArrayList<>();
	private libbp bp;
	
	@Before
	public void setUp() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		bp = new libbp();
		bp.setOnMeasure(new OnMeasureListener() {
			public void onMeasure(MeasureResult result) { record(result); }
			public void onException(Exception ex) { record(ex); }
		});
	}
	
	private void record(Object event) {
		// A callback that runs off the main looper thread fails this assertion and is not
		// recorded.
		assertEquals(Looper.getMainLooper(), Looper.myLooper());
		events.add(event);
	}
	
	/** The socket that ShadowBluetoothDevice hands out, and so libbp's. */
	private static BluetoothSocket socket() throws Exception {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}
	
	private static String reading(int sbp, int dbp, int pulse) {
		// A frame is "A000", then SBP as four hex digits, then DBP and pulse as two each, then
		// twenty zeros: reading(120, 80, 72) gives "A000" + "0078" + "50" + "48" + twenty zeros,
		// 32 characters.
		return String.format("A000%04X%02X%02X%020d", sbp, dbp, pulse, 0);
	}
	
	/**
	 * Idles the main looper until count events have come, five seconds at most, then once more
	 * after 100 ms, so that an event too many shows.
	 */
	private void await(int count) throws InterruptedException {
		// 500 rounds of 10 ms make the five-second cap; await(0) skips the loop and only does the
		// final 100 ms check.
		for(int i = 0; i < 500 && events.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void readingsReachListenerDecoded() throws Exception {
		OutputStream monitor = shadowOf(socket()).getInputStreamFeeder();
		assertTrue(bp.openDevice(ADDRESS));
		assertTrue(bp.isOpen());
		String first = reading(120, 80, 72);
		// The first frame arrives in two writes split after ten characters, so libbp has to join
		// partial reads.
		monitor.write(first.substring(0, 10).getBytes());
		Thread.sleep(50);
		// CRLF between frames must be passed over, and the second frame uses the widest field
		// values, decoding to 500/255 60.
		monitor.write((first.substring(10) + "\r\n" + reading(0x1F4, 0xFF, 0x3C)).getBytes());
		await(2);
		assertEquals(2, events.size());
		MeasureResult a = (MeasureResult) events.get(0), b = (MeasureResult) events.get(1);
		assertEquals("120/80 72", a.SBP + "/" + a.DBP + " " + a.Pulse);
		assertEquals("500/255 60", b.SBP + "/" + b.DBP + " " + b.Pulse);
	}
	
	private void assertOpenFails(Class<?> expected) {
		events.clear();
		assertFalse(bp.openDevice(ADDRESS));
		assertFalse(bp.isOpen());
		assertEquals(expected, events.get(0).getClass());
	}
	
	@Test
	public void openErrorsReachListener() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertOpenFails(UnableToStartServiceDiscoveryException.class);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Closing the shared shadow socket beforehand makes libbp's connect fail.
		socket().close();
		assertOpenFails(ServiceDiscoveryFailedException.class);
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertOpenFails(BluetoothAdapterNotFoundException.class);
	}
	
	@Test
	public void fieldThatIsNotHexStopsReader() throws Exception {
		BluetoothSocket dropped = socket();
		assertTrue(bp.openDevice(ADDRESS));
		// "ZZZZ" stands where hex should be, so the reader reports a DeviceDisconnectedException
		// and stops; the valid frame after it yields nothing, as the single event shows.
		shadowOf(dropped).getInputStreamFeeder().write(("A000ZZZZ" + reading(120, 80, 72)).getBytes());
		await(1);
		assertEquals(1, events.size());
		assertEquals(DeviceDisconnectedException.class, events.get(0).getClass());
		// Opened again without closeDevice(): a new link and reader, and the dropped socket closed.
		ShadowBluetoothDevice.reset();
		// After the reset the device hands out a fresh socket, whose feeder becomes the new
		// monitor.
		OutputStream monitor = shadowOf(socket()).getInputStreamFeeder();
		assertTrue(bp.openDevice(ADDRESS));
		assertFalse(dropped.isConnected());
		monitor.write(reading(120, 80, 72).getBytes());
		await(2);
		assertEquals(MeasureResult.class, events.get(1).getClass());
	}
	
	@Test
	public void closeEndsOnlyAnOpenDevice() throws Exception {
		OutputStream monitor = shadowOf(socket()).getInputStreamFeeder();
		// With nothing open, closeDevice reports false.
		assertFalse(bp.closeDevice());
		assertTrue(bp.openDevice(ADDRESS));
		assertTrue(bp.closeDevice());
		assertFalse(bp.isOpen());
		// Bytes sent after closing must produce no callback, which await(0)'s last idle checks.
		monitor.write(reading(120, 80, 72).getBytes());
		await(0);
		assertEquals(0, events.size());
	}
}
