package com.android.etcomm.sdk;

/**
 * Reported by libbp.openDevice when Bluetooth is switched off.
 */
public class UnableToStartServiceDiscoveryException extends Exception {
}
