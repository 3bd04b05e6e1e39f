/*
 * Robolectric tests of the launcher and home screen. Each test builds the activity with home(),
 * answers its dialogs with click, and collects the activities it started with started. Preferences
 * persist across a destroy and home() pair within one test, which is how once-only dialogs and
 * stored choices are checked as if the app had restarted.
 */
package com.caltaro.thermalcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltaro.thermalcamera.gdpr.GDPRCheckActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final String[] CAMERA = { Manifest.permission.CAMERA };
	final Context app = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;

	@After
	public void destroy() {
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	MainActivity home() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/**
	 * Idles the main looper after the click, so work the listener posted, such as starting an
	 * activity, has run before the caller checks.
	 */
	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The started activities' classes or data, oldest first. */
	static String started(Activity activity) {
		String all = "";
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
			all += (i.getComponent() != null ? i.getComponent().getShortClassName() : i.getDataString()) + " ";
		}
		return all;
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * de-rDE puts the locale's country in the GDPR list. Answering no must store false, which the
	 * default of true passed to getBoolean tells apart from a missing key. The second launch shows
	 * no new dialog and goes straight to MainActivity.
	 */
	@Test
	public void launcherAsksForConsentOnceWhereGdprApplies() {
		RuntimeEnvironment.setQualifiers("de-rDE");
		GDPRCheckActivity check = Robolectric.buildActivity(GDPRCheckActivity.class).setup().get();
		assertEquals(app.getString(R.string.consent_question), message());
		assertNull(shadowOf(check).getNextStartedActivity());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(app.getSharedPreferences("GDPR_CONSENT", 0).getBoolean("PERSONALIZED_ADS", true));
		assertEquals(MainActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
		assertTrue(check.isFinishing());

		check = Robolectric.buildActivity(GDPRCheckActivity.class).setup().get();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(MainActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The default locale, en-US under Robolectric, has a country outside the list, so no dialog is
	 * shown.
	 */
	@Test
	public void launcherOpensHomeAtOnceElsewhere() {
		GDPRCheckActivity check = Robolectric.buildActivity(GDPRCheckActivity.class).setup().get();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertEquals(MainActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
		assertTrue(check.isFinishing());
	}

	@Test
	public void firstRunInfoIsShownOnce() {
		home();
		assertEquals(app.getString(R.string.info), message());
		destroy();
		home();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * Idling lets the spinners' posted selection callbacks store the choices before they are read
	 * back and before the restart.
	 */
	@Test
	public void paletteAndFormulaChoicesAreStoredAndRestored() {
		MainActivity main = home();
		Spinner gradient = (Spinner) main.findViewById(R.id.spinner_gradient);
		Spinner filter = (Spinner) main.findViewById(R.id.spinner_night_filter);
		assertEquals(3, gradient.getCount());
		assertEquals("ITU-R BT.601", filter.getSelectedItem().toString());
		assertEquals("Simple average", filter.getItemAtPosition(2).toString());
		gradient.setSelection(2);
		filter.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, MainActivity.loadGradientSelection(app));
		assertEquals(1, MainActivity.loadLuminanceType(app));
		destroy();
		main = home();
		assertEquals(2, ((Spinner) main.findViewById(R.id.spinner_gradient)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) main.findViewById(R.id.spinner_night_filter)).getSelectedItemPosition());
	}

	@Test
	public void startAsksForCameraPermission() {
		MainActivity main = home();
		CameraActivityTest.tap(main, "Start");
		assertEquals(10001, shadowOf(main).getLastRequestedPermission().requestCode);
		// refused, then cancelled: dialog 3, whose "again" asks again
		for (int[] answer : new int[][] { { PackageManager.PERMISSION_DENIED }, {} }) {
			Object asked = shadowOf(main).getLastRequestedPermission();
			main.onRequestPermissionsResult(10001, CAMERA, answer);
			assertEquals(app.getString(R.string.permission_msg), message());
			click(DialogInterface.BUTTON_POSITIVE);
			assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
		}
		// Draining the queue here means the last check sees only what the grant starts: exactly
		// one CameraActivity.
		assertFalse(started(main).contains("CameraActivity"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		main.onRequestPermissionsResult(10001, CAMERA, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(".CameraActivity ", started(main));
	}

	@Test
	public void ratePromptComesOnALaterStart() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MainActivity main = home();
		// from a fresh install each time: Cancel goes on to the camera, Rate opens this app in the store
		int[] buttons = { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE };
		String[] opens = { ".CameraActivity ", "market://details?id=com.caltaro.thermalcamera " };
		for (int b = 0; b < 2; b++) {
			app.getSharedPreferences("RATED_SHARE", 0).edit().clear().commit();
			CameraActivityTest.tap(main, "Start");
			assertEquals(0, MainActivity.loadRateTime(app));
			assertEquals(".CameraActivity ", started(main));
			CameraActivityTest.tap(main, "Start");
			assertEquals("", started(main));
			assertEquals(app.getString(R.string.rate_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			click(buttons[b]);
			assertEquals(opens[b], started(main));
			assertEquals(b == 1, MainActivity.isRated(app));
		}
	}

	@Test
	public void infoOffersConsentResetWhereGdprApplies() {
		MainActivity main = home();
		CameraActivityTest.tap(main, "Info");
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals(app.getString(R.string.info), message());
		destroy();

		RuntimeEnvironment.setQualifiers("de-rDE");
		app.getSharedPreferences("GDPR_CONSENT", 0).edit().putBoolean("PERSONALIZED_ADS", true).commit();
		main = home();
		CameraActivityTest.tap(main, "Info");
		assertEquals(app.getString(R.string.advertisements_consent), ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(app.getSharedPreferences("GDPR_CONSENT", 0).contains("PERSONALIZED_ADS"));
		assertTrue(main.isFinishing());
		assertEquals(GDPRCheckActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void adsAreLoadedShownAndDestroyed() {
		MainActivity main = home();
		TextView banner = (TextView) main.findViewById(R.id.banner);
		assertEquals("Ad: " + app.getString(R.string.mopub_banner_phone_id), banner.getText().toString());
		// each return from the camera shows an interstitial, loaded again after the last was dismissed
		for (int shown = 1; shown <= 2; shown++) {
			shadowOf(main).callOnActivityResult(54678, Activity.RESULT_OK, null);
			assertEquals(shown, ShadowToast.shownToastCount());
		}
		destroy();
		assertEquals("", banner.getText().toString());
	}

	@Test
	public void promoIconsOpenTheStoreShakeAndHideOffline() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.iv_othergames3).performClick();
		// Robolectric records the intent instead of throwing ActivityNotFoundException, so the
		// market search URI is what is seen here.
		assertEquals("market://search?q=pub:Caltaro", shadowOf(main).getNextStartedActivity().getDataString());

		int[] icons = { R.id.iv_othergames1, R.id.iv_othergames2, R.id.iv_othergames3, R.id.iv_othergames4, R.id.iv_othergames5, R.id.iv_othergames6 };
		// the thread posts a shake every 5 s while the activity is resumed
		boolean shaking = false;
		// Waits up to 700 rounds of 10 ms, about 7 s, running one main-looper task each round,
		// until any icon has an animation set.
		for (int i = 0; i < 700 && !shaking; i++) {
			Thread.sleep(10);
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			for (int id : icons) {
				shaking |= main.findViewById(id).getAnimation() != null;
			}
		}
		assertTrue(shaking);

		// With no active network, a pause and resume must hide every icon, which shows that
		// refresh runs on resume.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		controller.pause().resume();
		for (int id : icons) {
			assertEquals(View.GONE, main.findViewById(id).getVisibility());
		}
	}

	@Test
	public void listedDeviceIgnoresCase() {
		ReflectionHelpers.setStaticField(Build.class, "DEVICE", "J5LTE");
		assertTrue(DeviceChecker.isListedDevice());
		ReflectionHelpers.setStaticField(Build.class, "DEVICE", "j5lte2");
		assertFalse(DeviceChecker.isListedDevice());
	}
}
