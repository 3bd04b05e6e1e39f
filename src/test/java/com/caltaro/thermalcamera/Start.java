/*
 * Boots the app from its manifest. It resolves the package's launch intent and builds that
 * activity, then builds the activity that the launcher started, with the intent it was given. It
 * draws the second activity's root view into a bitmap and saves it as PNG. The launcher must start
 * its next activity during setup; if it does not, getNextStartedActivity returns null and launch
 * fails on it.
 */
package com.caltaro.thermalcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the host does: its launcher intent, then the activity that it starts, and
 * writes a picture of the home screen to target/home.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity launcher = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Activity home = launch(shadowOf(launcher).getNextStartedActivity());
		View screen = home.getWindow().getDecorView().getRootView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory the test runs in.
		File file = new File("target/home.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Home screen: " + file.getAbsolutePath());
	}

	static Activity launch(Intent intent) throws Exception {
		// The class is loaded by the name in the intent's component, so the intent must name its
		// component explicitly.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
