package it.valvomex.tlib.core;

import android.os.Build;

/**
 * Facts about the device the library runs on.
 */
public class TCInstallation {

	/**
	 * Negative, zero or positive as the device's API level is below, equal to or above apiLevel.
	 */
	public static int compareVersion(int apiLevel) {
		return Integer.compare(Build.VERSION.SDK_INT, apiLevel);
	}
}
