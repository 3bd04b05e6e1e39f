/*
 * Shows the device camera as a false-color image. Each preview frame goes from
 * PreviewFrameListener to a single FrameRenderTask running on a background thread. That task
 * converts the frame's YUV bytes to RGB with yuvToRgb, maps each pixel's luminance to a palette
 * color with mapColor, turns the result to match the display and hands the bitmap to CameraDrawer
 * on the UI thread. The activity and the task share frameLock, the camera, preview and drawer
 * references, and the palette, luminance mode, power and savePending settings. onStart opens the
 * camera and wires the callback; onStop, holding frameLock, stops the task and releases all of it,
 * so each start begins with a freshly opened camera.
 */
package com.caltaro.thermalcamera;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity {

	/**
	 * Set in onStart and cleared in onStop, so it is non-null only while the activity is started.
	 */
	public static CameraActivity instance = null;
	private Camera camera = null;
	/**
	 * Held by the render loop while it converts and draws a frame and by onStop while it tears
	 * down, so teardown never overlaps a frame in progress.
	 */
	private Object frameLock = new Object();
	private RelativeLayout previewLayout = null;
	private CameraPreview preview = null;
	
	/**
	 * Brightness offset from the seek bar; mapColor subtracts it from each pixel's luminance
	 * before picking a palette slot, so larger values push pixels toward the dark end of the
	 * palette.
	 */
	private int power = 0;
	
	/**
	 * Created by the first usable preview frame and reused for all later frames; onStop stops it
	 * and clears the reference so the next start creates a new one.
	 */
	FrameRenderTask updateBitmapTask = null;
	
	private SeekBar powerSeek = null;
	private int palette = 0;
	private int luminanceMode = 0;
	
 	CameraDrawer cameraDrawer;
	
	/**
	 * Raised on the UI thread by a photo request and lowered by the render loop, which saves the
	 * next rendered bitmap; several requests before one frame is rendered give a single photo.
	 */
	boolean savePending = false;
	
	/**
	 * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
	 * the answer.
	 */
	final static int PERMISSION_RC_WRITE = 1002;

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}
	/**
	 * Before Android M the write permission is granted at install, so the save is requested at
	 * once; from M on it is requested first, and once granted the user must tap again because the
	 * result handler only shows a hint.
	 */
	public void onClick_Photo(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				requestSavePhoto();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_RC_WRITE);
			}
		} else {
			requestSavePhoto();
		}
	}
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_camera);
        
        if (hasCamera(this)) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        		CameraInfo info = new CameraInfo();
	        	Camera.getCameraInfo(0, info);
        	}
        	
        	powerSeek = (SeekBar)findViewById(R.id.seekPower);
    		// The bar starts at the current power, which is 0 when the activity is created.
    		powerSeek.setProgress(power);
    		powerSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
    			@Override
    			public void onStopTrackingTouch(SeekBar seekBar) {}
    			@Override
    			public void onStartTrackingTouch(SeekBar seekBar) {}
    			@Override
    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    				// Only user drags change power; programmatic setProgress calls are ignored.
    				if (fromUser) {
    					power = progress;
    				}
    			}
    		});
    		
    		// The flag lives in shared preferences, so the info dialog appears once until the
    		// app's data is cleared, not once per launch.
    		if (!wasInfoDialogShown(this)) {
    			markInfoDialogShown();
    			showInfoDialog();
    		}
        } else {
        	showErrorAndExit("Camera not found.");
        }
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Id 3 is the only dialog built here and matches showDialog(3) in
		// onRequestPermissionsResult; any other id returns null.
		switch(id) {
			case 3:
				builder.setTitle(R.string.permission_title);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.permission_msg_write);
				// Retrying uses the same request code, so the answer comes back to
				// onRequestPermissionsResult again.
				builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(CameraActivity.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_RC_WRITE);
					}
				});
				builder.setNegativeButton(R.string.permission_cancel, null);
				dialog = builder.create();
				break;
		}
		return dialog; 
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RC_WRITE:
				// An empty grantResults array, as when the request is interrupted, is treated as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.take_picture, Toast.LENGTH_SHORT).show();
				} else {
					showDialog(3);
				}
				break;
		}
	}
	@Override
	public void onStart() {
    	super.onStart();
    	instance = this;
    	
    	// load palette and luminance type
    	palette = MainActivity.loadGradientSelection(this);
    	luminanceMode = MainActivity.loadLuminanceType(this);
        
    	// camera is null after onStop, so every start reopens it; palette and mode are reread each
    	// start so changes made in MainActivity take effect.
    	if (camera == null) {
    		camera = openCamera();
    		if (camera == null) {
    			showErrorAndExit("Camera not found.");
    		} else {
    			cameraDrawer = (CameraDrawer)findViewById(R.id.cameraDrawer);
    			previewLayout = (RelativeLayout)findViewById(R.id.camera_preview);
    			camera.setPreviewCallbackWithBuffer(new PreviewFrameListener());
    			preview = new CameraPreview(this, camera);
    			// The camera preview is inserted at index 0, beneath the other views, at 1 by 1
    			// pixels, so the image the user sees is the converted bitmap drawn by
    			// CameraDrawer.
    			previewLayout.addView(preview, 0, new LayoutParams(1, 1));
    		}
    	}
    }
	@Override
    public void onStop() {
    	super.onStop();
    	instance = null;
    	// Holding frameLock means the render loop is never inside a frame while the camera,
    	// preview and drawer are dropped; setting running to false makes that loop exit at its
    	// next check.
    	synchronized (frameLock) {
        	if (updateBitmapTask != null) {
        		updateBitmapTask.running = false;
        		updateBitmapTask = null;
        	}
        	if (camera != null) {
        		camera.setPreviewCallback(null);
        		camera.release();
        		camera = null;
        	}
        	if (preview != null && previewLayout != null) {
        		previewLayout.removeView(preview);
        		preview = null;
        	}
        	if (cameraDrawer != null) {
        		// With its bitmap cleared the drawer shows the loading text if it draws again.
        		cameraDrawer.bitmap = null;
        		cameraDrawer = null;
        	}
        	System.gc();
		}
    }
    
    public static final boolean wasInfoDialogShown(Context ctx) {
		return ctx.getSharedPreferences("THERMOCAM", MODE_PRIVATE).getBoolean("DIALOG_AT_BEGG", false);
	}
	/**
	 * Combines camera 0's mounting orientation with the display rotation into the clockwise turn
	 * the frame needs. Back camera at 90 with the display at ROTATION_0 gives (90 - 0 + 360) % 360
	 * = 90; at ROTATION_90 it gives 0. A front camera's sum is taken in the opposite direction:
	 * orientation 270 and display 90 give (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
	 */
	private int getCameraRotation() {
		CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(0, info);
        
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        
        DebugLog.log("rotation=" + rotation + " degrees=" + degrees);
        
        int result = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        
        return result;
	}
    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only returns false.
     */
    public static boolean isStorageMounted() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			return true;
		}
		return false;
	}
    /**
     * Writes the flag that wasInfoDialogShown reads, under the same file name and key.
     */
    private void markInfoDialogShown() {
		SharedPreferences sp = getSharedPreferences("THERMOCAM", MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("DIALOG_AT_BEGG", true);
		editor.commit();
	}
    /**
     * Only raises a flag; the photo is written by the render loop on the next converted frame, so
     * nothing is saved while no frames arrive.
     */
    private void requestSavePhoto() {
		savePending = true;
	}
    public void showInfoDialog() {
		new AlertDialog.Builder(this)
			.setMessage(R.string.info_dialog)
			.setPositiveButton(R.string.ok, null)
			.show();
	}
    /**
     * Any exception from Camera.open, such as the camera being held elsewhere, becomes null, which
     * onStart turns into a toast and finish.
     */
    public static Camera openCamera() {
		Camera cam = null;
		try {
			cam = Camera.open();
		} catch (Exception e) {}
		return cam;
	}
	private boolean hasCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return true;
        return false;
    }
	public void showErrorAndExit(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		finish();
	}
	/**
	 * Converts a frame whose first width*height bytes are luma, followed by one chroma byte pair
	 * per 2x2 pixel block, writing palette colors into rgb and returning it. Each pass fills one
	 * 2x2 block sharing one chroma pair, so width and height must be even and rgb must hold
	 * width*height entries. For width 4: yp=0 fills columns 0-1 of rows 0-1; yp=2 ends the row
	 * pair since (2+2) % 4 == 0, so yp jumps by 4 and then 2 to 8, the start of row 2, while uvp
	 * advances by 2 per block.
	 */
	public static int[] convertFrame(byte[] data, int[] rgb, int width, int height, int paletteID, int luminanceMode, int power) {
	    final int frameSize = width * height;
	    int yp = 0;
	    int uvp = 0;
	    while (yp < frameSize) {
	            int y1 = (0xff & data[yp]);
	            int y2 = (0xff & data[yp+1]);
	            int y3 = (0xff & data[yp+width]);
	            int y4 = (0xff & data[yp+width+1]);
	            
	            // Chroma bytes are centred on 128, so subtracting gives signed offsets; a block
	            // with both bytes at 128 converts to the gray y, y, y.
	            int u = (0xff & data[frameSize+uvp]) - 128;
	            int v = (0xff & data[frameSize+uvp+1]) - 128;
	            
	            final int c1 = yuvToRgb(y1, u, v);
	            final int c2 = yuvToRgb(y2, u, v);
	            final int c3 = yuvToRgb(y3, u, v);
	            final int c4 = yuvToRgb(y4, u, v);
	            
	            rgb[yp] = mapColor(c1,paletteID,luminanceMode,power);
	            rgb[yp+1] = mapColor(c2,paletteID,luminanceMode,power);
	            rgb[yp+width] = mapColor(c3,paletteID,luminanceMode,power);
	            rgb[yp+width+1] = mapColor(c4,paletteID,luminanceMode,power);
	            
	            // at the end of a row pair, skip the second row which is already filled
	            if (yp != 0 && (yp+2) % width == 0)
	            	yp += width;
	            yp += 2;
	            uvp += 2;
	    }
	    return rgb;
	}
	/**
	 * Scratch values overwritten on every mapColor call; each result depends only on that call's
	 * arguments.
	 */
	static int red = 0;
	static int green = 0;
	static int blue = 0;
    static double luminance = 0;
    static int paletteSlot = 0;
	/**
	 * Three color ramps chosen by paletteID; mapColor sends the brightest luminance to index 0 and
	 * the darkest to the last entry.
	 */
	final static int[][] palettes = new int[][]{
	    	{
				-1781551, -3301214, -4492938, -5566677, -5239254, -4977111, -4649688, -4387545, -4125658,
				-3863516, -3601629, -3339486, -3077599, -2815713, -2553570, -2357220, -2095077, -1898727, -1702377,
				-1374955, -1178349, -916464, -904944, -964593, -960497, -1022706, -1019634, -1082610, -1080307, -1143539,
				-1141748, -1205236, -1203445, -1267445, -1331190, -1329654, -1393911, -1391607, -1455864, -1454584,
				-1518841, -1517561, -1582074, -1580795, -1645307, -1709820, -1708796, -1970940, -2167548, -2429691,
				-2626299, -2888443, -3150587, -3412730, -3674618, -4067834, -4329978, -4592121, -4919801, -5181945,
				-5509625, -5837304, -6164984, -6558200, -6885880, -7279095, -7737847, -8131063, -8589559, -9113846,
				-9638134, -10293494, -10948854, -12259573, -13373685, -14750188, -14751191, -14817737, -14818751, -14819766,
				-14821038, -14822055, -14888865, -14890139, -14891413, -14892688, -14959499, -14960775, -14962306,
				-15029374, -15030906, -15033460, -15035248, -15102829, -15104873, -15107174, -15175010, -15177823,
				-15181148, -15184985
			},
			{
				-65802, -66064, -131605, -131865, -197662, -197667, -197928, -263470, -263731, -329273, -329535, -329541,
				-395339, -395602, -461145, -461409, -526953, -527217, -527226, -593034, -593302, -658852, -659125, -724941,
				-725239, -726006, -726773, -727541, -662772, -663539, -664563, -665330, -666098, -667121, -668145, -603376,
				-604400, -605935, -606958, -607982, -609005, -544749, -545772, -547052, -548332, -549611, -550891, -552426,
				-488426, -489962, -491497, -493289, -495336, -497384, -499688, -438503, -441831, -446438, -454630, -586196,
				-717511, -848572, -979636, -1110956, -1242021, -1373087, -1504409, -1635476, -1766542, -1897866, -2028933,
				-2160001, -2291324, -2487926, -2684786, -2815855, -2946923, -3143784, -3274852, -3406177, -3602782,
				-3733851, -3930711, -4127316, -4258386, -4455247, -4651852, -4783177, -4979782, -5176388, -5373249,
				-5700925, -5897787, -6094392, -6290998, -6553396, -6750003, -6881079, -7077690, -7274302
			},
			{
				-12595, -14135, -15421, -16962, -84297, -20049, -21334, -23131, -156258, -27241, -29812, -32125, -34953,
				-38035, -40607, -43179, -48319, -56287, -194303, -259837, -260089, -194555, -259835, -325368, -390645,
				-521718, -521972, -586993, -652273, -783601, -783599, -848878, -914156, -1371635, -773869, -768493, -764653,
				-827374, -693485, -756717, -755441, -688113, -686063, -618737, -551666, -550132, -548596, -481521, -480499,
				-545013, -478451, -346100, -410100, -474614, -473335, -341239, -406010, -339705, -273144, -206329, -205562,
				-270074, -203772, -137211, -135932, -200957, -200445, -68350, -67582, -1023, -66302, -132095, -263421,
				-395007, -526591, -658175, -790014, -987134, -1184511, -1316096, -1447936, -1579520, -1776383, -1973760,
				-2105599, -2237181, -2500094, -2697472, -2829310, -3026687, -3158528, -3290110, -3618559, -3816191,
				-3947775, -4145152, -4408064, -4605693, -4869119, -4934652
			}
		};
	/**
	 * Reduces an ARGB color to one luminance value, subtracts power, clamps it to 0-255 and picks
	 * a palette entry counting down from the end. paletteID must be 0, 1 or 2. Mode 2 divides the
	 * int sum before widening, so the fraction is lost. Example with mode 0 and a 100-entry
	 * palette: gray 128 gives luminance about 128; power 55 leaves 73; slot = 100 -
	 * (int)(73*100/255) = 100 - 28 = 72.
	 */
	private static int mapColor(int c,int paletteID,int luminanceMode, int power){
		red = (c >> 16) & 0xFF;
		green = (c >> 8) & 0xFF;
		blue = (c >> 0) & 0xFF;
		luminance = 0;
		switch (luminanceMode) {
		case 1: // CCIR ITU-R BT 709
			luminance = 0.2126*red + 0.7152*green + 0.0722*blue;
			break;
		case 2: // simple
			luminance = (red+green+blue)/3;
			break;
		default:
			// ITU-R BT 601: 0.299, 0.587, 0.114
			luminance = 0.299*red + 0.587*green + 0.114*blue;
		}
		luminance = luminance - power;
		if (luminance > 255)
			luminance = 255;
		else if (luminance < 0)
			luminance = 0;
		
		// Brighter pixels give smaller slots; luminance 0 gives slot equal to the length, one past
		// the end, which the clamp below pulls back to the last entry.
		paletteSlot = palettes[paletteID].length-(int)(luminance*palettes[paletteID].length/255);
		
		if (paletteSlot < 0)
			paletteSlot = 0;
		else if (paletteSlot > palettes[paletteID].length-1)
			paletteSlot = palettes[paletteID].length-1;
		
		return palettes[paletteID][paletteSlot];
	}
	/**
	 * Each channel is clamped to 0-255 before packing because the chroma terms can push it
	 * outside; y=250 with v=100 gives r = 250 + 140 = 390, stored as 255.
	 */
	private static int yuvToRgb(int y, int u, int v) {
	    float r,g,b;
	    r = y + (int)(1.402f*v);
	    g = y - (int)(0.344f*u +0.714f*v);
	    b = y + (int)(1.772f*u);
	    
	    int r2, g2, b2;
	    r2=(r>255? 255 : r<0 ? 0 : (int)r);
	    g2=(g>255? 255 : g<0 ? 0 : (int)g);
	    b2=(b>255? 255 : b<0 ? 0 : (int)b);
	    
	    // Packs alpha 0xff in the top byte, r2 in bits 16-23, g2 in bits 8-15 and b2 in bits 0-7,
	    // where mapColor reads them.
	    int argb = 0xff000000;
	    argb |= (r2<<16);
	    argb |= (g2<<8);
	    argb |= (b2);
	    
	    return argb;
	}
	/**
	 * Receives every preview frame on the camera's callback thread and passes it to the render
	 * task without converting it here.
	 */
	class PreviewFrameListener implements Camera.PreviewCallback {
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (data == null)
				return;
	    	int width = preview.getCameraPreviewWidth();
			int height = preview.getCameraPreviewHeight();
	    	// Frames are dropped while the preview reports width 0 or the drawer is gone; setFrame
	    	// replaces any frame the task has not yet taken, so only the newest one is rendered.
	    	if (width != 0 && cameraDrawer != null) {
	    		if (updateBitmapTask != null) {
		        	updateBitmapTask.setFrame(data);
		    	} else {
		    		updateBitmapTask = new FrameRenderTask(width, height);
		    		updateBitmapTask.setFrame(data);
		    		// executeOnExecutor runs the endless loop on the thread pool instead of the
		    		// serial executor other AsyncTasks share; execute is used on versions older
		    		// than Honeycomb, which lack it.
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    			updateBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    		else
		    			updateBitmapTask.execute();
		    	}
	    	}
		}
	}
	/**
	 * Owns the pixel buffers and output bitmap; width, height and rotation are read once at
	 * construction and the buffers and bitmap are sized from them.
	 */
	class FrameRenderTask extends AsyncTask<Void, Void, Void> {
		/**
		 * volatile so the false written by onStop on the UI thread is seen by the loop on its own
		 * thread.
		 */
		public volatile boolean running = false;
		
		private int width;
		private int height;
		private Bitmap bitmap = null;
		private int rotation;
		/**
		 * Written by the camera callback thread and read by the loop; volatile so the loop sees a
		 * new frame without taking a lock.
		 */
		private volatile byte[] pendingFrame = null;
		private int[] pixels = null;
		private int[] rotatedPixels = null;
		
		public FrameRenderTask(int w, int h) {
			super();
			running = true;
			width = w;
			height = h;
			
			pixels = new int[width*height];
			rotatedPixels = new int[width*height];
			
			rotation = getCameraRotation();
			createBitmap();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Polls pendingFrame, yielding while none is waiting, and renders under frameLock;
			// clearing pendingFrame after conversion lets the next frame be detected.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			while (running) {
				if (pendingFrame != null) {
					synchronized (frameLock) {
						if (preview == null || bitmap == null) {
							continue;
						}
						convertFrame(pendingFrame, pixels, width, height, palette, luminanceMode, power);
						pendingFrame = null;
						preview.updatePreviewSize();
						
						// For 90 and 270 the rotated buffer is height pixels wide, matching the
						// bitmap created with swapped sides; savePending is checked after
						// setPixels so a saved photo shows the frame just rendered.
						switch (rotation) {
							case 0:
								bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
								if (savePending) {
									savePending = false;
									savePhoto(bitmap);
								}
								break;
							case 90:
								rotate90(pixels, rotatedPixels);
								bitmap.setPixels(rotatedPixels, 0, height, 0, 0, height, width);
								if (savePending) {
									savePending = false;
									savePhoto(bitmap);
								}
								break;
							case 180:
								rotate180(pixels, rotatedPixels);
								bitmap.setPixels(rotatedPixels, 0, width, 0, 0, width, height);
								if (savePending) {
									savePending = false;
									savePhoto(bitmap);
								}
								break;
							case 270:
								rotate270(pixels, rotatedPixels);
								bitmap.setPixels(rotatedPixels, 0, height, 0, 0, height, width);
								if (savePending) {
									savePending = false;
									savePhoto(bitmap);
								}
								break;
							default:
								if (savePending) {
									savePending = false;
									savePhoto(bitmap);
								}
								break;
						}
						
						// publishProgress moves to the UI thread, where onProgressUpdate hands the
						// bitmap to the drawer.
						publishProgress();
					}
				} else {
					Thread.yield();
				}
			}
			// Reached once running is false; the buffers are dropped so the finished task holds no
			// frame memory.
			bitmap = null;
			rotatedPixels = null;
			pixels = null;
			pendingFrame = null;
			System.gc(); // try to free bitmap memory
			return null;
		}
		@Override
		protected void onProgressUpdate(Void... progress) {
			// cameraDrawer is null after onStop, so updates that arrive afterwards are dropped.
			if (bitmap != null) {
				CameraDrawer drawer = cameraDrawer;
				if (drawer != null)
					drawer.setNewBitmap(bitmap);
			}
		}
		public void setFrame(byte[] data) {
			pendingFrame = data;
		}
		/**
		 * Sides are swapped for 90 and 270 because the turned image is height wide and width tall;
		 * any other rotation value leaves bitmap null.
		 */
		private void createBitmap() {
			switch (rotation) {
				case 90:
				case 270:
					bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
					break;
				case 0:
				case 180:
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					break;
			}
			DebugLog.log("Camera rotation=" + rotation);
		}
		// Pixel mapping used for a camera rotation of 180 degrees
		private void rotate180(int[] pixelData, int[] rotatedPixels) {
		    for (int y = 0; y < height; y++) {
		        for (int x = 0; x < width; x++) {
		            int newCol = height - 1 - y;
		            rotatedPixels[newCol + x * height] = pixelData[y + (width - 1 - x) * height];
		        }
		    }
		}
		// Method to rotate the pixel data by 90 degrees counter-clockwise
		private void rotate270(int[] pixelData, int[] rotatedPixels) {
		    // With width 4 and height 2, pixel x 0, y 0 goes to index 0 + 3*2 = 6, row 3 column 0
		    // of the 2-wide output.
		    for (int y = 0; y < height; y++) {
		        for (int x = 0; x < width; x++) {
		            int newRow = width - 1 - x;
		            rotatedPixels[y + newRow * height] = pixelData[x + y * width];
		        }
		    }
		}
		// Method to rotate the pixel data by 90 degrees clockwise
		private void rotate90(int[] pixelData, int[] rotatedPixels) {
		    // With width 4 and height 2, pixel x 0, y 0 goes to index 1 + 0 = 1, row 0 column 1;
		    // pixel x 3, y 1 goes to index 0 + 3*2 = 6, row 3 column 0.
		    for (int y = 0; y < height; y++) {
		        for (int x = 0; x < width; x++) {
		            int newCol = height - 1 - y;
		            rotatedPixels[newCol + x * height] = pixelData[x + y * width];
		        }
		    }
		}
		/**
		 * Runs on the render thread while frameLock is held, so writing the file delays the next
		 * frame; the toast is posted to the UI thread. The stream is closed in finally even if
		 * compress throws, and any failure or unmounted storage leaves saved false and shows the
		 * failure message.
		 */
		private void savePhoto(Bitmap bitmap) {
			final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
			boolean saved = false;
			final int messageId;
			
			if (isStorageMounted()) {
				final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Thermal Camera");
				folder.mkdirs();
				final File photo = new File(folder, "thermalcamera_"+format.format(new Date())+".jpg");
				try {
					FileOutputStream fos = new FileOutputStream(photo);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					} finally {
						fos.close();
					}
					saved = true;
				} catch (Exception e) {
					DebugLog.log(""+e.getMessage());
				}
				// The media scan makes the new file visible to gallery apps.
				if (saved) {
					MediaScannerConnection.scanFile(CameraActivity.this, new String[] {photo.getPath()}, null, null);
				}
			}
			
			messageId = saved ? R.string.photo_saved_in_phone_gallery_ : R.string.unable_to_save_photo_in_phone_gallery;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(CameraActivity.this, messageId, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
