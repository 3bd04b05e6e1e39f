// Stand-in for the MoPub SDK's banner view (an ad service, not rebuilt here): a plain area marked
// "Ad" that shows the ad unit id once loaded. No ad network is reached.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MoPubView extends TextView {

	private String adUnitId;

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * Unlike the SDK's banner, this stub makes no listener callbacks.
	 */
	public void loadAd() {
		setText("Ad: " + adUnitId);
	}

	public void destroy() {
		setText(null);
	}
}
