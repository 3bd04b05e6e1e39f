/*
 * Robolectric tests of the camera screen and its helpers. They start CameraActivity on a shadow
 * camera, hand it synthetic NV21 frames through its preview callback, and read the drawn colours
 * back from the CameraDrawer bitmap. Every frame test takes the same path: register camera 0, call
 * start, feed a frame with frameShows, then poll with await. Expected colours are palette slots,
 * computed as 100 - (int)(luminance * 100 / 255) and clamped to 0..99.
 */
package com.caltaro.thermalcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Native graphics mode makes Bitmap and Canvas hold real pixels, which every getPixel check
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

	static final int W = 320, H = 240;
	ActivityController<CameraActivity> controller;

	/**
	 * Runs before each test and registers a back camera at orientation 0 as camera 0. Tests can
	 * change it through setCamera before they call start.
	 */
	@Before
	public void hostHasCamera() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		setCamera(CameraInfo.CAMERA_FACING_BACK, 0);
	}

	@After
	public void stopCamera() {
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	static void setCamera(int facing, int orientation) {
		CameraInfo info = new CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(0, info);
	}

	/**
	 * Starts the camera screen and creates its preview surface, as the display would. The camera
	 * supports auto focus and preview sizes 160x120, 320x240 and 640x480.
	 */
	CameraActivity start() {
		controller = Robolectric.buildActivity(CameraActivity.class).setup();
		CameraActivity activity = controller.get();
		// setup has already run create, start and resume, so the camera exists. The focus mode and
		// the 160x120 size are added before the surface callbacks below, where the preview is
		// expected to choose its size.
		shadowOf(camera(activity).getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
		shadowOf(camera(activity).getParameters()).addSupportedPreviewSize(160, 120);
		CameraPreview preview = preview(activity);
		// The fake holder does not call its callbacks itself, so each one gets created and then
		// changed here, in that order.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
			callback.surfaceChanged(preview.getHolder(), PixelFormat.OPAQUE, 1, 1);
		}
		return activity;
	}

	static CameraPreview preview(CameraActivity activity) {
		return (CameraPreview) ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
	}

	static Camera camera(CameraActivity activity) {
		// Reads the activity's private field named camera; every test breaks if that field is
		// renamed.
		return ReflectionHelpers.getField(activity, "camera");
	}

	/** NV21 frame: luma y everywhere but the top-left 2x2 block, chroma pairs (c, c). */
	static byte[] frame(int w, int h, int y, int topLeft, int c) {
		// NV21 stores w*h luma bytes, then w*h/2 interleaved chroma bytes, one pair for each 2x2
		// block. For 320x240 that is 76800 + 38400 = 115200 bytes, and w and h must be even for
		// the blocks to line up.
		byte[] data = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(data, 0, w * h, (byte) y);
		java.util.Arrays.fill(data, w * h, data.length, (byte) c);
		// Indices 0, 1, w and w+1 are the first two pixels of the first two rows: the top-left
		// block that shares the first chroma pair.
		data[0] = data[1] = data[w] = data[w + 1] = (byte) topLeft;
		return data;
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 500 times, 10 ms apart, running queued main-looper work each round, so the
		// wait lasts about 5 s at most.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/** Hands a frame to the camera's callback and waits until the drawer's pixel (x, y) is colour. */
	static void frameShows(final CameraActivity activity, byte[] data, final int x, final int y, final int colour) throws Exception {
		// The bitmap may change only after the callback returns, so the result is polled rather
		// than checked once.
		shadowOf(camera(activity)).invokePreviewCallback(data);
		await(new Callable<Boolean>() {
			public Boolean call() {
				Bitmap b = activity.cameraDrawer.bitmap;
				return b != null && b.getPixel(x, y) == colour;
			}
		});
	}

	static void tap(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches text as a case-insensitive substring. The first match is
		// clicked, and if nothing matches the test fails with an index error.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/**
	 * The choices are made on the home screen and read by the camera screen. Idling lets the
	 * spinners' posted selection listeners store them before the home screen is destroyed and the
	 * camera screen starts.
	 */
	@Test
	public void liveViewConvertsEveryFrameWithStoredPaletteAndFormula() throws Exception {
		// chosen on the home screen: the third palette, BT.709
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		((Spinner) home.get().findViewById(R.id.spinner_gradient)).setSelection(2);
		((Spinner) home.get().findViewById(R.id.spinner_night_filter)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		home.pause().stop().destroy();
		CameraActivity activity = start();
		CameraDrawer drawer = activity.cameraDrawer;
		// Drawn before any frame arrives, the drawer must paint black at the corner and some pure
		// white pixels, which are taken to be the loading text.
		Bitmap screen = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		drawer.layout(0, 0, 200, 200);
		drawer.draw(new Canvas(screen));
		assertEquals(Color.BLACK, screen.getPixel(0, 0));
		int[] pixels = new int[200 * 200];
		screen.getPixels(pixels, 0, 200, 0, 0, 200, 200);
		boolean text = false;
		for (int pixel : pixels) {
			text |= pixel == Color.WHITE;
		}
		assertTrue("loading text before the first frame", text);

		// The count must grow once a frame is handled, which shows that the buffer goes back to
		// the camera for the next frame.
		int queued = shadowOf(camera(activity)).getAddedCallbackBuffers().size();
		// BT.709 of (170, 48, 188) is 84.04: slot 100 - 32 of the third palette
		frameShows(activity, frame(W, H, 100, 100, 178), 5, 5, CameraActivity.palettes[2][68]);
		assertEquals(W, drawer.bitmap.getWidth());
		assertTrue("buffer queued again", shadowOf(camera(activity)).getAddedCallbackBuffers().size() > queued);
		// a surface created again at the same size queues a buffer too
		queued = shadowOf(camera(activity)).getAddedCallbackBuffers().size();
		// Only surfaceDestroyed and surfaceCreated are called, with no surfaceChanged, yet a fresh
		// buffer must still be queued.
		for (SurfaceHolder.Callback callback : shadowOf(preview(activity)).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(preview(activity).getHolder());
			callback.surfaceCreated(preview(activity).getHolder());
		}
		assertTrue("buffer queued on the new surface", shadowOf(camera(activity)).getAddedCallbackBuffers().size() > queued);
		// a later frame is converted too
		frameShows(activity, frame(W, H, 0, 0, 128), 5, 5, CameraActivity.palettes[2][99]);
	}

	/**
	 * Default palette 0 and formula 0: luma 200 gives 200*100/255 = 78.43, so slot 100 - 78 = 22.
	 * After a tap raises the power, the next frame must use luminance 200 - power; for example
	 * power 127 gives 73*100/255 = 28.6, so slot 72.
	 */
	@Test
	public void powerDarkensTheMapping() throws Exception {
		CameraActivity activity = start();
		frameShows(activity, frame(W, H, 200, 200, 128), 5, 5, CameraActivity.palettes[0][22]);
		SeekBar seek = (SeekBar) activity.findViewById(R.id.seekPower);
		long t = SystemClock.uptimeMillis();
		// A DOWN and UP pair at the centre forms a tap; the check below needs only the progress to
		// rise above zero.
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, seek.getHeight() / 2f, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, seek.getWidth() / 2f, seek.getHeight() / 2f, 0));
		int power = seek.getProgress();
		assertTrue(power > 0);
		// luminance 200 less the power
		frameShows(activity, frame(W, H, 200, 200, 128), 5, 5, CameraActivity.palettes[0][100 - (int) ((200 - power) * 100 / 255.0)]);
	}

	/**
	 * Luma 0 maps past the end to slot 99, and the 255 top-left block maps to slot 0. So the pixel
	 * where the block lands shows palette entry 0 and the centre shows entry 99. At 90 and 270
	 * degrees width and height swap, giving a bitmap 240 wide. The front camera at 270 lands like
	 * the back camera at 90.
	 */
	@Test
	public void framesAreTurnedByCameraAndDisplayRotation() throws Exception {
		// facing, orientation, bitmap width, and where the top-left block of the frame lands
		int[][] cases = {
			{ CameraInfo.CAMERA_FACING_BACK, 0, W, 0, 0 },
			{ CameraInfo.CAMERA_FACING_BACK, 90, H, H - 1, 0 },
			{ CameraInfo.CAMERA_FACING_BACK, 180, W, W - 1, H - 1 },
			{ CameraInfo.CAMERA_FACING_BACK, 270, H, 0, W - 1 },
			{ CameraInfo.CAMERA_FACING_FRONT, 270, H, H - 1, 0 },
		};
		for (int[] c : cases) {
			setCamera(c[0], c[1]);
			CameraActivity activity = start();
			frameShows(activity, frame(W, H, 0, 255, 128), c[3], c[4], CameraActivity.palettes[0][0]);
			assertEquals(c[2], activity.cameraDrawer.bitmap.getWidth());
			// The point (c[2]/2, c[2]/2) lies inside either shape, (160,160) in 320x240 and
			// (120,120) in 240x320, away from the corner block.
			assertEquals(CameraActivity.palettes[0][99], activity.cameraDrawer.bitmap.getPixel(c[2] / 2, c[2] / 2));
			stopCamera();
		}
	}

	/**
	 * The qualifiers set the screen size in dp before each start. A 100dp by 100dp screen fits
	 * none of the three sizes within the budget, so the smallest one is chosen.
	 */
	@Test
	public void previewSizeIsLargestWithinTheScreenBudgetElseSmallest() {
		// screen area budget, and the preview size chosen from 160x120, 320x240, 640x480
		String[][] cases = { { "w320dp-h470dp", "320x240" }, { "w800dp-h1280dp", "640x480" }, { "w100dp-h100dp", "160x120" } };
		for (String[] c : cases) {
			RuntimeEnvironment.setQualifiers(c[0]);
			CameraPreview preview = preview(start());
			assertEquals(c[1], preview.getCameraPreviewWidth() + "x" + preview.getCameraPreviewHeight());
			stopCamera();
		}
	}

	/**
	 * Covers the Photo button's paths. A refused write permission shows an explanation dialog and
	 * a granted one shows the take_picture toast. After that, mounted and unmounted storage each
	 * give their own toast on a later frame.
	 */
	@Test
	public void photoIsSavedWithPermissionAndMountedStorage() throws Exception {
		CameraActivity activity = start();
		tap(activity, "Photo");
		// Robolectric records the request but sends no answer, so each result is delivered to
		// onRequestPermissionsResult by hand.
		assertEquals(CameraActivity.PERMISSION_RC_WRITE, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(CameraActivity.PERMISSION_RC_WRITE, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(activity.getString(R.string.permission_msg_write), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(CameraActivity.PERMISSION_RC_WRITE, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(activity.getString(R.string.take_picture), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tap(activity, "Photo");
		File saved = savedPhoto(activity, R.string.photo_saved_in_phone_gallery_);
		assertTrue(saved.getName().matches("thermalcamera_\\d{8}_\\d{6}\\.jpg"));
		FileInputStream in = new FileInputStream(saved);
		// Every JPEG file begins with 0xFF 0xD8, so these two bytes show that the picture was
		// written as JPEG.
		assertEquals(0xFF, in.read());
		assertEquals(0xD8, in.read());
		in.close();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tap(activity, "Photo");
		savedPhoto(activity, R.string.unable_to_save_photo_in_phone_gallery);
	}

	/** Hands frames on until the toast says message; returns the newest file in Pictures/Thermal Camera. */
	static File savedPhoto(final CameraActivity activity, final int message) throws Exception {
		// One frame is built once and handed over on every poll, because the save waits for a
		// frame after the tap.
		final byte[] data = frame(W, H, 100, 100, 128);
		ShadowToast.reset();
		await(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(camera(activity)).invokePreviewCallback(data);
				return activity.getString(message).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Thermal Camera").listFiles();
		return files == null || files.length == 0 ? null : files[files.length - 1];
	}

	/**
	 * Permission and storage are set up first, so a photo can be saved without any dialog. A
	 * message on another path must not take a photo: after one frame and an idle looper there is
	 * still no toast. Only /TAKE_PHOTO makes the next frames save a photo.
	 */
	@Test
	public void watchMessageTakesAPhoto() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final CameraActivity activity = start();
		WearMessageListenerService service = Robolectric.setupService(WearMessageListenerService.class);
		service.onMessageReceived(message("/other"));
		frameShows(activity, frame(W, H, 0, 0, 128), 5, 5, CameraActivity.palettes[0][99]);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		service.onMessageReceived(message("/TAKE_PHOTO"));
		assertNotNull(savedPhoto(activity, R.string.photo_saved_in_phone_gallery_));
	}

	static MessageEvent message(final String path) {
		return new MessageEvent() {
			public int getRequestId() { return 1; }
			public String getPath() { return path; }
			public byte[] getData() { return new byte[0]; }
			public String getSourceNodeId() { return "watch"; }
		};
	}

	/**
	 * getShownDialogs keeps every dialog shown in the test, so a size of 1 after the second start
	 * means the info dialog did not appear again.
	 */
	@Test
	public void infoDialogIsShownOnce() {
		start();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.info_dialog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		stopCamera();
		start();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void noCameraShowsToastAndFinishes() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		// Only create runs, and the activity is already finishing when it returns, with the toast
		// shown.
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).create().get();
		assertEquals("Camera not found.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backReturnsOk() {
		CameraActivity activity = start();
		activity.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	/**
	 * convertFrame(data, out, w, h, 1, formula, power) fills out and returns it. Formulas 0, 1 and
	 * 2 are BT.601, BT.709 and the simple average, in the order of the home screen's filter
	 * spinner.
	 */
	@Test
	public void convertFrameMapsLuminanceToPalette() {
		int[] rgb = new int[8];
		// (170, 48, 188) by BT.601 100.44 (the luma, as for grey), BT.709 84.04, average 135: slots 61, 68, 48
		int[] slots = { 61, 68, 48 };
		for (int mode = 0; mode < 3; mode++) {
			CameraActivity.convertFrame(frame(4, 2, 100, 100, 178), rgb, 4, 2, 1, mode, 0);
			assertEquals(CameraActivity.palettes[1][slots[mode]], rgb[3]);
		}
		// power is subtracted: 100.44 - 50 gives slot 81; both ends of the palette are clamped
		assertEquals(CameraActivity.palettes[1][81], CameraActivity.convertFrame(frame(4, 2, 100, 100, 178), rgb, 4, 2, 1, 0, 50)[0]);
		// Power 255 drives the luminance below zero, so the slot goes past 99 and is clamped to
		// 99; luma 255 below gives 100, the lower end, slot 0.
		assertEquals(CameraActivity.palettes[1][99], CameraActivity.convertFrame(frame(4, 2, 100, 100, 178), rgb, 4, 2, 1, 0, 255)[0]);
		assertEquals(CameraActivity.palettes[1][0], CameraActivity.convertFrame(frame(4, 2, 255, 255, 128), rgb, 4, 2, 1, 0, 0)[0]);

		// each 2x2 block takes its own chroma pair, row pair after row pair
		byte[] data = frame(4, 4, 100, 100, 128);
		// Bytes 16..23 hold the chroma of a 4x4 frame, one pair for each block: 16-17 top-left,
		// 18-19 top-right, 20-21 bottom-left, 22-23 bottom-right. Here the top-right and
		// bottom-left blocks get 178.
		data[16 + 2] = data[16 + 3] = (byte) 178;
		data[16 + 4] = data[16 + 5] = (byte) 178;
		int[] blocks = CameraActivity.convertFrame(data, new int[16], 4, 4, 1, 1, 0);
		// Under BT.709, neutral chroma keeps luma 100, which gives slot 61, and chroma 178 gives
		// 84.04, which gives slot 68. So rows 0 and 1 read 61 61 68 68, and rows 2 and 3 read 68
		// 68 61 61.
		int[] expected = { 61, 61, 68, 68, 61, 61, 68, 68, 68, 68, 61, 61, 68, 68, 61, 61 };
		for (int i = 0; i < 16; i++) {
			assertEquals("pixel " + i, CameraActivity.palettes[1][expected[i]], blocks[i]);
		}
	}

	@Test
	public void wallpaperIsDecodedAtSurfaceSize() {
		WallpaperService.Engine engine = Robolectric.setupService(CameraWallpaperService.class).onCreateEngine();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 90, 160);
		engine.onVisibilityChanged(true);
		Bitmap wall = ReflectionHelpers.getField(engine, "wallpaper");
		assertEquals(90, wall.getWidth());
		assertEquals(160, wall.getHeight());
	}

	/**
	 * calculateInSampleSize is private, so it is called by reflection, with the image size set in
	 * outWidth and outHeight. 2000x1000 against 500x500 gives 2, as the shorter side 1000 halves
	 * once to 500. 1000x3000 gives 2 the same way. 400x300 is already below the target and stays
	 * at 1.
	 */
	@Test
	public void sampleSizeFollowsTheShorterSide() {
		// width x height of the image, target, sample size
		int[][] cases = { { 2000, 1000, 500, 500, 2 }, { 1000, 3000, 500, 500, 2 }, { 400, 300, 500, 500, 1 } };
		for (int[] c : cases) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.outWidth = c[0];
			options.outHeight = c[1];
			int size = ReflectionHelpers.callStaticMethod(BitmapScaler.class, "calculateInSampleSize", ClassParameter.from(BitmapFactory.Options.class, options),
				ClassParameter.from(int.class, c[2]), ClassParameter.from(int.class, c[3]));
			assertEquals(c[4], size);
		}
	}
}
