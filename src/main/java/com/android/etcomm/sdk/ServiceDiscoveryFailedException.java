package com.android.etcomm.sdk;

/**
 * Reported by libbp.openDevice when connecting to the monitor fails.
 */
public class ServiceDiscoveryFailedException extends Exception {
}
