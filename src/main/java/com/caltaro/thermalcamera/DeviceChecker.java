/*
 * Reports whether the device code name from Build.DEVICE equals, ignoring case, any entry in a
 * fixed list of device names.
 */
package com.caltaro.thermalcamera;

import android.os.Build;

public class DeviceChecker {
	/**
	 * Holds the result of the last detectDevice run, and is false until one runs.
	 */
	private static boolean matched;
	private static boolean	checked;
	
	private static final String[] deviceNames = { "goyavewifi", "goyave3g", "gtel3g", "grandneove3g", "j1pop3g", "goyave3gsea", "goyavewifixtc", "gtelwifi", "j5lte", "grandprimevelte",
													"fortunalte", "PB1-770N", "fortuna3g", "vivalto3mveml3g", "rossaltexsa", "j13g", "fortuna3g", "PHQ525", "klte", "A37f",
													"A6020a46", "heatqlte", "TB3-730X", "fortunave3g", "j7e3g", "hlteskt", "Kraft-A6000", "virgo", "g4stylusn", "LS-5017",
													"v2806", "HWGRA", "PGN528", "K50a40", "A33", "A6020a40", "coreprimevelte", "my50ds", "grandprimevelteltn", "me1",
													"j53g", "m23g", "tre3caltektt", "j23g", "a3lte", "fortuna3gdtv", "Y21L", "core33g", "degasvelte",
													"Pixi5-7_3G", "osprey_ud2", "victara", "surnia_umts", "j7xelte", "PGN611", "X630", "HWCAM-H", "idol4", "HWNMO-H",
													"mido", "TFX713L","j7elte", "D6603", "a5xelte", "hlte", "hwALE-H", "V3", "A1601", "tre3g", "X3_HK",
													"PGN522", "Pixi2-7_4G_TMO", "grandmax3g", "grandpplte", "Philips_X586", "harpia", "urd", "HS8937QC", "PGN610", "j1lte"};
	
	
	private static void detectDevice() {		
		String model;
		
		model = Build.DEVICE;
		matched = false;
		
		for (int i = 0; i < deviceNames.length; i++) {
			// A null or empty device name never matches. The first case-insensitive match sets
			// matched and ends the search; if none matches, matched stays false.
			if ((model != null) && (model.length() > 0) && (model.toLowerCase().compareTo(deviceNames[i].toLowerCase()) == 0)) {	
				matched = true;	
				return;
			}			
		}	
	}
	
	public static boolean isListedDevice() {
		// Detection runs on any call while checked is false, and matched alone carries the answer.
		if (!checked) detectDevice();
		return matched;
	}
}
