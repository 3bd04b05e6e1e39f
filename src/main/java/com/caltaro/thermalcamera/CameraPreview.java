/*
 * Drives a camera, passed in already opened, from the lifecycle callbacks of a SurfaceView. When
 * the surface is created, it chooses white balance, scene and focus modes, picks a preview size
 * limited by the screen area, attaches the surface and starts the preview. It then allocates one
 * callback buffer sized to the actual preview frame and queues it with the camera. surfaceChanged
 * queues that buffer again and surfaceDestroyed drops it. The camera is never opened, stopped or
 * released here.
 */
package com.caltaro.thermalcamera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	
	private SurfaceHolder holder;
	
	private Camera camera;
	private Context context;
	/**
	 * Frame buffer handed to the camera. Its length follows the preview size and format read in
	 * updatePreviewSize, and it is null before the first update and after surfaceDestroyed.
	 */
	public byte[] previewBuffer = null;
	private int previewWidth = 0;
	private int previewHeight = 0;
		
	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.context = context;
		this.camera = camera;
		holder = getHolder();
		holder.addCallback(this);
		// Camera preview surfaces needed push buffers on old platform versions; newer versions
		// ignore this call.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}		
	
	/**
	 * The buffer is reallocated when the camera's reported size changes or surfaceDestroyed has
	 * dropped it. It is queued again on every call, as the camera fills each queued buffer once.
	 */
	void updatePreviewSize() {
		
		// Get actual size
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size previewSize = parameters.getPreviewSize();
		
		if ((previewBuffer == null) || (previewSize.width != previewWidth) || (previewSize.height != previewHeight)) {
			// Calculate new actual size
			previewWidth = previewSize.width;
			previewHeight = previewSize.height;

			DebugLog.log("cameraPreview actual w="+previewWidth+" h="+previewHeight);
			
			// Update callback buffer
			int bufferSize = (int)(previewWidth * previewHeight * (ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8.0f));
			previewBuffer = new byte[bufferSize];
		}
		addCallbackBuffer();
	}
	
	public void addCallbackBuffer() {
		// Does nothing while the buffer is dropped by surfaceDestroyed and not yet reallocated.
		if ((camera != null) && (previewBuffer != null)) {
			camera.addCallbackBuffer(previewBuffer);
			
		}
	}
	
	public int getCameraPreviewHeight() {
		return previewHeight;
	}
	
	public int getCameraPreviewWidth() {
		return previewWidth;
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Reads the preview size again on every surface change, reallocating only if it differs,
		// and always queues the buffer again.
		updatePreviewSize();
	}
	
	@TargetApi (Build.VERSION_CODES.HONEYCOMB_MR2)
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, now tell the camera where to draw the preview.		
		// Get actual config
		Camera.Parameters parameters;
		parameters = camera.getParameters();
		
		// Shade white balance is preferred and auto is the fallback; if neither is supported, the
		// camera's current setting stays.
		List<String> whiteBalances = parameters.getSupportedWhiteBalance();
    	if (whiteBalances != null) {
    		if (whiteBalances.contains(Camera.Parameters.WHITE_BALANCE_SHADE)) {
    			parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_SHADE);	
    		}
    		else if (whiteBalances.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
    			parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);	
    		}
    	}
    	
    	List<String> sceneModes = parameters.getSupportedSceneModes();
    	if ((sceneModes != null) && (sceneModes.contains(Camera.Parameters.SCENE_MODE_NIGHT))) {    			
    		parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);    			
    	}
    	
    	List<String> focusModes = parameters.getSupportedFocusModes();    	    	    	
    	// Continuous video focus exists only from Gingerbread on, so older versions can only
    	// choose auto focus.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    	if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
	    		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);	    		
			}
			else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);				
			}
    	}
    	else {
	    	if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);				
			}
    	}
    	
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	
    	int width, height;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    		Point size = new Point();
	    	display.getSize(size);
	    	width = size.x;
    		height = size.y; 	
    	}
    	else {
    		width = display.getWidth();
    		height = display.getHeight();
    	}
    	// Example: 1080x1920 = 2,073,600 > 2,000,000, times 0.2 = 414,720. That fits 640x480
    	// (307,200) but not 1280x720 (921,600). The int *= double steps truncate.
    	int maxPixels = width * height;
    	// max preview pixel count, scaled down from the screen area
		if (maxPixels > 2000000) 
			maxPixels *= 0.2;
		else if (maxPixels > 1000000)
			maxPixels *= 0.4;
		else if (maxPixels > 400000)
			maxPixels = maxPixels / 2;
		else maxPixels *= 0.85;
		
    	// find best matching size
    	List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();    	
    	
    	DebugLog.log("cameraPreview available=");
    	for (Camera.Size size : sizes) {
    		DebugLog.log("w="+size.width+" h="+size.height);
    	}
    	Camera.Size bestSize = null;
    	Camera.Size smallestSize = null;
    	// Keeps the supported size with the largest area not above maxPixels, with the first one
    	// winning ties, and also tracks the smallest size. Example: a 720x1280 screen gives
    	// 921,600, which is halved to 460,800, so 640x480 (307,200) fits but 800x600 (480,000)
    	// does not.
    	for (Camera.Size size : sizes) {
    		int sizeW = size.width;
    		int sizeH = size.height;
    		if (sizeW * sizeH <= maxPixels) {
    			if ((bestSize == null) || ((bestSize.width * bestSize.height) < (sizeW * sizeH))) {
    				bestSize = size;
    			}
    		}
    		if ((smallestSize == null) || (smallestSize.width * smallestSize.height > size.width * size.height)) {
    			smallestSize = size;
    		}
    	}
    	// When every supported size is above the budget, the smallest one is used instead.
    	if (bestSize == null) bestSize = smallestSize;
    	
    	DebugLog.log("Best res="+bestSize.width+"x"+bestSize.height);
    	    	
    	parameters.setPreviewSize(bestSize.width, bestSize.height);    	
		// The values set on parameters above reach the camera only through this call, which must
		// come before the preview starts.
		camera.setParameters(parameters);
		
		// The Surface has been created, now tell the camera where to draw the preview.
		try {
		        // The surface has to be attached before startPreview. updatePreviewSize then reads
		        // back the size now set on the camera.
		        camera.setPreviewDisplay(holder);
		        camera.startPreview();		        
				// Get actual size
				updatePreviewSize();
				
		    } catch (IOException e) {
		        DebugLog.log("Error setting camera preview: " + e.getMessage());
		    }
	}
	
	/**
	 * Only the buffer is dropped, and the next updatePreviewSize call allocates a new one.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Release preview buffer
		previewBuffer = null;		
	}
}
