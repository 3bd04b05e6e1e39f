/*
 * Looks up app ids and store URLs in a fixed table, and drives the promo icons. setup remembers
 * their ids and makes each one open the maker's store listing. refresh, called later with the same
 * activity, shows or hides them by connectivity. refresh acts only on the ids from the last setup
 * call, so it must come after setup.
 */
package com.caltaro.thermalcamera.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

/**
 * The maker's apps, and the promo icons that lead to them in the store.
 */
public class OtherGamesHelper {

	/**
	 * Each row: app number, app id, store page.
	 */
	private static final String[][] apps = new String[][] {
		{ "403", "com.caltaro.thermalcamera", "https://play.google.com/store/apps/details?id=com.caltaro.thermalcamera" }
	};

	private static int[] iconIds = new int[0];

	public static String getAppId(int app) {
		return find(app)[1];
	}

	public static String getAppUrl(int app) {
		return find(app)[2];
	}

	private static String[] find(int app) {
		for (String[] row : apps) {
			// The number is compared as text, so 403 matches the row "403". An unknown number
			// yields a row of three nulls, so getAppId and getAppUrl then return null.
			if (row[0].equals(String.valueOf(app))) {
				return row;
			}
		}
		return new String[3];
	}

	/**
	 * A tap on any of these icons opens the maker's apps in the store.
	 */
	public static void setup(final Activity activity, int[] ids) {
		iconIds = ids;
		for (int id : ids) {
			View v = activity.findViewById(id);
			if (v != null) {
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						AppStoreHelper.open(activity, "market://search?q=pub:Caltaro", "https://play.google.com/store/apps/developer?id=Caltaro");
					}
				});
			}
		}
	}

	/**
	 * The icons lead to the store, so they are shown only while there is a network connection.
	 */
	public static void refresh(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// No active network, or one that is not connected, hides the icons with GONE so they take
		// no space in the layout.
		int visibility = (network != null && network.isConnected()) ? View.VISIBLE : View.GONE;
		for (int id : iconIds) {
			View v = activity.findViewById(id);
			if (v != null) {
				v.setVisibility(visibility);
			}
		}
	}
}
