/*
 * Callback for each parsed reading and each error that libbp reports.
 */
package com.android.etcomm.sdk;

public interface OnMeasureListener {
	public void onMeasure(MeasureResult result);
	public void onException(Exception ex);
}
