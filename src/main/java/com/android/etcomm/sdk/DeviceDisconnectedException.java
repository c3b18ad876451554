package com.android.etcomm.sdk;

/**
 * Reported by BpMeasurer when reading the stream fails: the link drops, or a field is not hex.
 */
public class DeviceDisconnectedException extends Exception {
}
