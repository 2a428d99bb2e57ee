package com.velvalin.ntvoipsdk.util;

import android.util.Log;

/**
 * Writes to the Android log only when the SDK is debuggable (see VoipGlobalConfiguration).
 */
public class Logger {
	private static final String TAG = "NTVOIPSDK";

	/**
	 * Formats only when arguments are given, so a bare message containing '%' is logged as is.
	 */
	public static void log(String format, Object... args) {
		// Checked first, so no formatting is done while the SDK is not debuggable.
		if (!VoipGlobalConfiguration.getInstance().getDebuggable()) {
			return;
		}

		Log.d(TAG, args.length == 0 ? format : String.format(format, args));
	}
}
