/*
 * Decides at launch whether to ask if ads may be personalised, stores the answer under
 * PERSONALIZED_ADS in the GDPR_CONSENT preferences, and then hands over to MainActivity. onCreate
 * asks only when isGdprApplicable holds and no answer is stored; otherwise it goes straight to
 * startMain. Both dialog buttons share one listener, so either answer is written before the home
 * screen opens. resetConsent lets other screens remove the key, so the next launch asks again.
 */
package com.caltaro.thermalcamera.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.caltaro.thermalcamera.MainActivity;
import com.caltaro.thermalcamera.R;

import java.util.Arrays;
import java.util.List;

/**
 * Launcher. Where GDPR applies and no answer is stored, it asks once whether ads may be
 * personalised and stores the answer. Then it opens MainActivity and finishes.
 */
public class GDPRCheckActivity extends Activity {

	private static final String PREFS = "GDPR_CONSENT";
	private static final String PERSONALIZED_ADS = "PERSONALIZED_ADS";

	/**
	 * Countries of the EU and the EEA, and the UK, by ISO 3166 code.
	 */
	private static final List<String> gdprCountries = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
		"DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO",
		"SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB");

	/**
	 * Goes by the country of the configuration locale, not by where the device is. A locale with
	 * an empty country is never in the list, so no question is asked for it.
	 */
	public static boolean isGdprApplicable(Context context) {
		return gdprCountries.contains(context.getResources().getConfiguration().locale.getCountry().toUpperCase());
	}

	/**
	 * Removes the stored answer, so the next start asks again.
	 */
	public static void resetConsent(Context context) {
		// commit writes before it returns, so a launch that follows at once already finds the key
		// missing.
		context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(PERSONALIZED_ADS).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (isGdprApplicable(this) && !prefs.contains(PERSONALIZED_ADS)) {
			DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Positive stores true and negative stores false. commit finishes the write
					// before startMain finishes this activity.
					prefs.edit().putBoolean(PERSONALIZED_ADS, whichButton == DialogInterface.BUTTON_POSITIVE).commit();
					startMain();
				}
			};
			// Because the dialog cannot be cancelled, back cannot close it without an answer,
			// which would leave nothing stored and nothing started.
			new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.consent_question)
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, answer)
				.setNegativeButton(android.R.string.no, answer)
				.show();
		} else {
			startMain();
		}
	}

	private void startMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
