package it.valvomex.tlib.core;

import android.util.Log;

/**
 * The library's log: every message goes through android.util.Log under the caller's tag.
 */
public class L {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
