/*
 * Opens store pages with ACTION_VIEW intents. openStore builds a market details URI from an app
 * id, and open, which OtherGamesHelper also calls, tries the store URI first and the web URL
 * second.
 */
package com.caltaro.thermalcamera.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens pages of the app store, falling back to the web page where no store app is installed.
 */
public class AppStoreHelper {

	private static AppStoreHelper instance = null;

	public static AppStoreHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AppStoreHelper();
		}
		return instance;
	}

	/**
	 * The smallest width of the screen in dp, whatever its orientation.
	 */
	public static int getScreenSizeDp(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp;
	}

	public void openStore(Activity activity, String appId, String url) {
		open(activity, "market://details?id=" + appId, url);
	}

	static void open(Activity activity, String storeUri, String webUrl) {
		// When no app handles the market scheme, startActivity throws ActivityNotFoundException
		// and the same page is opened by its web URL; a failure on that second try is not caught.
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
		}
	}
}
