package com.caltaro.thermalcamera;

/**
 * Every log call ends here, so messages cost only the string building at the call site.
 */
public class DebugLog {
	
	// debug messages are discarded
	public static void log(String text) {
	}
}
