/*
 * Wraps one MoPubInterstitial bound to an activity and ad unit, and forwards load, readiness, show
 * and destroy to it.
 */
package com.caltaro.thermalcamera.houseads;

import android.app.Activity;

import com.mopub.mobileads.MoPubInterstitial;

/**
 * One MoPub interstitial. The activity handed to the constructor receives its events when it
 * implements InterstitialListener.
 */
public class InterstitialAdHelper {

	public interface InterstitialListener extends MoPubInterstitial.InterstitialAdListener {
	}

	private MoPubInterstitial interstitial;

	public InterstitialAdHelper(Activity activity, String adUnitId) {
		interstitial = new MoPubInterstitial(activity, adUnitId);
		// Events are wired only when the activity implements InterstitialListener; otherwise the
		// ad loads and shows with no listener set.
		if (activity instanceof InterstitialListener) {
			interstitial.setInterstitialAdListener((InterstitialListener) activity);
		}
	}

	public void load() {
		interstitial.load();
	}

	public boolean isReady() {
		return interstitial.isReady();
	}

	public void show() {
		interstitial.show();
	}

	public void destroy() {
		interstitial.destroy();
	}
}
