/*
 * Fixed holder for one reading: systolic pressure, diastolic pressure and pulse.
 */
package com.android.etcomm.sdk;

public class MeasureResult {
	// 收缩压
	public final int SBP;
	// 舒张压
	public final int DBP;
	// 脉搏
	public final int Pulse;
	
	public MeasureResult(int sbp, int dbp, int pulse) {
		SBP = sbp;
		DBP = dbp;
		Pulse = pulse;
	}
}
