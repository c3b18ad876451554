package com.android.etcomm.sdk;

/**
 * Reported by libbp.openDevice when the socket's input stream can't be had.
 */
public class CreateStreamFailedException extends Exception {
}
