/*
 * Displays the bitmap rendered from the camera, stretched over the whole view, or a black screen
 * with centred loading text while no bitmap is set. setNewBitmap replaces the bitmap and
 * invalidate schedules onDraw; clearing the public bitmap field returns the view to the loading
 * screen on its next draw.
 */
package com.caltaro.thermalcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SurfaceView;

public class CameraDrawer extends SurfaceView {
	
	public Bitmap bitmap = null;
	
	String loadingText;
	Paint textPaint;
	
	private Rect srcRect = new Rect(0, 0, 0, 0);
	private Rect dstRect = new Rect(0, 0, 0, 0);

    public CameraDrawer(Context context) {
        super(context);
        initView();
    }

    public CameraDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CameraDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    
    private void initView() {
    	loadingText = getResources().getString(R.string.loading_camera_);
    	
    	textPaint = new Paint();
    	textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dpToPx(25));
        textPaint.setTextAlign(Align.CENTER);
        
    	// A SurfaceView skips onDraw by default, so drawing is enabled here; the transparent
    	// format lets views behind it show through.
    	setWillNotDraw(false);
    	getHolder().setFormat(PixelFormat.TRANSPARENT);
    }
	
    private int dpToPx(int dp) {
    	DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    	// For example, 25 dp at density 3 gives 75 px.
    	int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);        
    	return px;
    }
	
	@Override
	public void onDraw(Canvas canvas) {
		if (bitmap != null) {
			// Source covers the whole bitmap and destination the whole view, so the aspect ratio
			// is not kept: a 480x640 bitmap on a 1080x1920 view is stretched 2.25 times across and
			// 3 times down.
			srcRect.right = bitmap.getWidth();
			srcRect.bottom = bitmap.getHeight();
			dstRect.right = getWidth();
			dstRect.bottom = getHeight();
			canvas.drawBitmap(bitmap, srcRect, dstRect, null);
		} else {
			canvas.drawColor(Color.BLACK);
			canvas.drawText(loadingText, getWidth()/2, getHeight()/2, textPaint);
		}
	}
	public void setNewBitmap(Bitmap newBitmap) {
		bitmap = newBitmap;
		invalidate();
	}
}
