package com.android.etcomm.sdk;

/**
 * Reported by libbp.openDevice when the phone has no Bluetooth adapter.
 */
public class BluetoothAdapterNotFoundException extends Exception {
}
