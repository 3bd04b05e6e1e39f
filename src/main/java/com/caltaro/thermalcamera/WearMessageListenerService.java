/*
 * Takes a photo when a wearable message arrives on path /take_photo, matched ignoring case, by
 * calling onClick_Photo on CameraActivity.instance when it is set. Messages on other paths go to
 * the superclass.
 */
package com.caltaro.thermalcamera;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearMessageListenerService extends WearableListenerService {

	@Override
	public void onMessageReceived(MessageEvent message) {
		if (message.getPath().equalsIgnoreCase("/take_photo")) {
			CameraActivity activity = CameraActivity.instance;
			if (activity != null) {
				activity.onClick_Photo(null);
			}
		}
		else super.onMessageReceived(message);
		
	}
}
