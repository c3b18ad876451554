package com.android.etcomm.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example, not a test: an app's use of libbp, with Robolectric's Bluetooth shadows as the phone
 * and the monitor. Run by mvn -q test -Dtest=BpExample -Dreadings=... [-Daddress=...].
 */
@RunWith(RobolectricTestRunner.class)
public class BpExample {
	@Test
	public void run() throws Exception {
		String address = System.getProperty("address", "00:11:22:33:44:55");
		// The user's step: Bluetooth is switched on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		
		// The app's part, on the main looper thread.
		libbp bp = new libbp();
		bp.setOnMeasure(new OnMeasureListener() {
			public void onMeasure(MeasureResult result) {
				System.out.println("reading: " + result.SBP + "/" + result.DBP + " mmHg, pulse " + result.Pulse);
			}
			
			public void onException(Exception ex) {
				System.out.println("exception: " + ex.getClass().getSimpleName());
			}
		});
		System.out.println("openDevice: " + bp.openDevice(address));
		
		// The monitor's part: it sends the readings over the link that libbp opened.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
		shadowOf(socket).getInputStreamFeeder().write(System.getProperty("readings", "").getBytes());
		// Two seconds for the reader to drain it, running its callbacks on the main looper.
		for(int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("closeDevice: " + bp.closeDevice());
	}
}
