package com.android.etcomm.sdk;

/**
 * Reported by libbp.openDevice when the RFCOMM socket can't be created.
 */
public class CreateSocketFailedException extends Exception {
}
