/*
 * Runs a live wallpaper showing one drawable resource, decoded through BitmapScaler to the current
 * surface size and drawn from the top-left corner. The engine decodes on the first surface change
 * and on every resize, draws after each decode and whenever it becomes visible, and drops the
 * bitmap when the surface is destroyed. bitmapLock keeps a draw from reading the bitmap while a
 * decode replaces it.
 */
package com.caltaro.thermalcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class CameraWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}
	
	private class WallpaperEngine extends Engine {

		private Bitmap wallpaper = null;
		
		private int surfaceWidth = 0;
		private int surfaceHeight = 0;
		private Paint paint = new Paint();
		private int sizeHint;
		
		private Object bitmapLock = new Object();
		
		public WallpaperEngine() {
			super();
			paint.setAntiAlias(true);
	        paint.setColor(Color.WHITE);
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeJoin(Paint.Join.ROUND);
	        paint.setStrokeWidth(10);
	        
		}
		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas can return null when the surface is not ready, so the canvas is
                // posted in finally only when one was locked.
                c = holder.lockCanvas();
                synchronized (bitmapLock) {
                    if (c != null && wallpaper != null) {
                        c.drawBitmap(wallpaper, 0, 0, paint);
                    }
                }
            } finally {
                if (c != null)
                    holder.unlockCanvasAndPost(c);
            }
		}
		@Override
	    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Compared before the fields are overwritten, so a new size is detected against the
			// previous call's size.
			boolean resized = (width != surfaceWidth) || (height != surfaceHeight);
			surfaceWidth = width;
			surfaceHeight = height;
	        // Decodes when no bitmap is held, as after onSurfaceDestroyed, or when the surface size
	        // has changed.
	        if ((wallpaper == null) || resized) {
	        	loadWallpaper(sizeHint);
	        }
	        super.onSurfaceChanged(holder, format, width, height);
	    }
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// With the bitmap gone, the next onSurfaceChanged decodes it again even if the size is
			// unchanged.
			wallpaper = null;
			System.gc();
		}
		@Override
	    public void onVisibilityChanged(boolean visible) {
	        if (visible) {
	            drawFrame();
	        }
	    }
		private void loadWallpaper(int sizeHint) {
			synchronized (bitmapLock) {
				DebugLog.log("Loading bitmap w="+surfaceWidth+" h="+surfaceHeight);
				wallpaper = BitmapScaler.decodeScaled(getResources(), R.drawable.wall, surfaceWidth, surfaceHeight);
			}
			drawFrame();
		}
	}		
}
