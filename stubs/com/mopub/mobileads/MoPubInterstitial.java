// Stand-in for the MoPub SDK's interstitial (an ad service, not rebuilt here). With no ad network,
// load reports loaded at once, and show marks the ad with a toast "Ad", then reports shown and
// dismissed.
package com.mopub.mobileads;

import android.app.Activity;
import android.widget.Toast;

public class MoPubInterstitial {

	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);
		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
		void onInterstitialShown(MoPubInterstitial interstitial);
		void onInterstitialClicked(MoPubInterstitial interstitial);
		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private Activity activity;
	private InterstitialAdListener listener;
	private boolean ready = false;

	/**
	 * The ad unit id is ignored here, whereas the SDK uses it to request ads for that unit.
	 */
	public MoPubInterstitial(Activity activity, String adUnitId) {
		this.activity = activity;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		ready = true;
		if (listener != null) {
			listener.onInterstitialLoaded(this);
		}
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		if (!ready) {
			return;
		}
		ready = false;
		Toast.makeText(activity, "Ad", Toast.LENGTH_SHORT).show();
		if (listener != null) {
			listener.onInterstitialShown(this);
			listener.onInterstitialDismissed(this);
		}
	}

	public void destroy() {
		ready = false;
		listener = null;
	}
}
