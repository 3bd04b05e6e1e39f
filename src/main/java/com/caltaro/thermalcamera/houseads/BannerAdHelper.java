/*
 * Wraps the MoPubView with id banner, which is looked up once in the constructor, so build it only
 * after the activity's layout is set; every call forwards to that view.
 */
package com.caltaro.thermalcamera.houseads;

import android.app.Activity;

import com.caltaro.thermalcamera.R;
import com.mopub.mobileads.MoPubView;

/**
 * The MoPub banner that the activity's layout holds.
 */
public class BannerAdHelper {

	private MoPubView banner;

	public BannerAdHelper(Activity activity) {
		banner = (MoPubView) activity.findViewById(R.id.banner);
	}

	public void setAdUnitId(String adUnitId) {
		banner.setAdUnitId(adUnitId);
	}

	public void loadAd() {
		banner.loadAd();
	}

	public void setVisibility(int visibility) {
		banner.setVisibility(visibility);
	}

	public void destroy() {
		banner.destroy();
	}
}
