/*
 * Start screen: shows banner and interstitial ads, lets the user pick a gradient and a night
 * filter, and launches CameraActivity. The two spinner choices are stored as integers in the
 * THERMOCAM preferences, where the static loaders read them; the first-run flag, rated flag and
 * rate-prompt time live in RATED_SHARE. Starting runs onClick_Start, then the camera permission
 * check on Marshmallow and later, then startCamera, which shows either the rate prompt or the
 * camera screen. onCreateDialog builds dialogs by id, and a background thread shakes a random
 * other-games icon about every five seconds while the screen is resumed.
 */
package com.caltaro.thermalcamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.caltaro.thermalcamera.gdpr.GDPRCheckActivity;
import com.caltaro.thermalcamera.utils.AppStoreHelper;
import com.caltaro.thermalcamera.utils.OtherGamesHelper;
import com.caltaro.thermalcamera.houseads.BannerAdHelper;
import com.caltaro.thermalcamera.houseads.InterstitialAdHelper;

import java.util.Random;

public class MainActivity extends Activity implements InterstitialAdHelper.InterstitialListener {

	/**
	 * View ids of the six other-games icons. OtherGamesHelper sets them up, and EarthquakeThread
	 * picks one at random to animate.
	 */
	private static final int[] otherGameIds = new int[] { R.id.iv_othergames1, R.id.iv_othergames2,
        R.id.iv_othergames3, R.id.iv_othergames4, R.id.iv_othergames5, R.id.iv_othergames6 };

	/**
	 * Gradient icons in spinner order. The selected position is what gets stored as GRAD_MAP, so
	 * reordering this array changes what saved selections mean.
	 */
	public static final Integer[] gradientIcons = new Integer[] {
		R.drawable.gradient1, 
		R.drawable.graident2, 
		R.drawable.gradient3
	};
	
	
	private Spinner gradientSpinner;
	private Spinner nightFilterSpinner;
	
	Context context;
	private InterstitialAdHelper interstitialAd;
	private BannerAdHelper bannerAd;
	AppStoreHelper storeHelper;
	/**
	 * True between onResume and onPause. The animation runnable checks it so icons do not shake
	 * while the screen is in the background.
	 */
	private boolean resumed = false;
	private boolean animating = true;
	EarthquakeThread animThread;
	/**
	 * Created on the thread that builds the activity, so the runnables the animation thread posts
	 * run on the UI thread.
	 */
	Handler handler = new Handler();

    public static boolean isFirstRun(Context context){
        SharedPreferences sp = context.getSharedPreferences(
        	"RATED_SHARE", Context.MODE_PRIVATE);
        // Defaults to true until clearFirstRun writes false, so the info dialog shows on the first
        // resume only.
        return sp.getBoolean("ThermalCameraHD.firstTime", true);
    }

    public static boolean isRated(Context context){
        SharedPreferences sp = context.getSharedPreferences(
        	"RATED_SHARE", Context.MODE_PRIVATE);
        return sp.getBoolean("RATEDED", false);
    }
    
    public static void clearFirstRun(Context context){
        SharedPreferences sp = context.getSharedPreferences(
        	"RATED_SHARE",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("ThermalCameraHD.firstTime", false);
        ed.commit();
    }
    
    public static void markRated(Context context){
        SharedPreferences sp = context.getSharedPreferences(
        	"RATED_SHARE",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("RATEDED", true);
        ed.commit();
    }
    
	/**
	 * Any returning activity result shows a loaded interstitial. The version check comes first, so
	 * below Jelly Bean, where no interstitial is loaded, isReady is never called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// show a loaded interstitial when coming back from the camera
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && interstitialAd.isReady())
		{
			interstitialAd.show();
		}
	}
	
	public void onClickInfo(View v) {
		if (GDPRCheckActivity.isGdprApplicable(this)) {
			showDialog(4);
		} else {
			showDialog(2);
		}
	}
       
    public void onClick_Start(View v) {
		// Runtime permission checks exist only from Marshmallow on; older versions grant the
		// camera at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			startWithPermissionCheck();
		} else {
			startCamera();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_main);

		storeHelper = AppStoreHelper.getInstance(this);
		// The 600 dp threshold selects the tablet ad unit ids instead of the phone ones for both
		// ads.
		final boolean bigScreen = (AppStoreHelper.getScreenSizeDp(this) >= 600);
		// banner ad
		bannerAd = new BannerAdHelper(this);
		bannerAd.setAdUnitId(getResources().getString(bigScreen ? R.string.mopub_banner_tablet_id : R.string.mopub_banner_phone_id));		
		// Ads load only from Jelly Bean on. Below it, the banner is hidden and the interstitial
		// stays unloaded.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			bannerAd.loadAd();
		}
		else
		{	
			bannerAd.setVisibility(View.GONE);
		}

		// interstitial ad
		interstitialAd = new InterstitialAdHelper(this, getResources().getString(bigScreen ? R.string.mopub_interstitial_tablet_id : R.string.mopub_interstitial_phone_id));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			interstitialAd.load();
		
		gradientSpinner = (Spinner)findViewById(R.id.spinner_gradient);		
		GradientAdapter adapter = new GradientAdapter(this, R.layout.spinner_view, gradientIcons);
		gradientSpinner.setAdapter(adapter);
		// Restores the saved choice before the listener is attached, and each later selection is
		// written back as soon as it is made.
		gradientSpinner.setSelection(loadGradientSelection(this));
		gradientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent,
	                View view, int pos, long id) {
	        	saveGradientSelection(pos);
	        }

	        public void onNothingSelected(AdapterView<?> parent) {		        						        						        	
	        }
	    });
		
		nightFilterSpinner = (Spinner)findViewById(R.id.spinner_night_filter);		
	    // The position in the luma_algorithms array is what gets stored as LUM_TYPE, with 0 as the
	    // default.
	    ArrayAdapter<CharSequence> nightAdapter = ArrayAdapter.createFromResource(this,  R.array.luma_algorithms, R.layout.spinner_item);
	    nightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    nightFilterSpinner.setAdapter(nightAdapter);	    
	    nightFilterSpinner.setSelection(loadLuminanceType(this));
	    nightFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent,
	                View view, int pos, long id) {
	        	saveLuminanceType(pos);
	        }

	        public void onNothingSelected(AdapterView<?> parent) {		        						        						        	
	        }
	    });
	    
	    OtherGamesHelper.setup(this, otherGameIds);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids match the showDialog calls: 1 is the rate prompt, 2 is info, 3 is permission denied
		// and 4 is info with an ads consent button. The activity keeps each dialog once created
		// and shows it again for the same id.
		switch (id) {
			case 1: // rate
			{				
				LayoutInflater inflater = LayoutInflater.from(this);
	            View dialogView = inflater.inflate(R.layout.rate_layout, null);
				
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle(R.string.rate_title);
	            builder.setIcon(R.mipmap.ic_launcher_round);
	            builder.setView(dialogView);
	            builder.setPositiveButton(R.string.rate_ok, 
	            	new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    		// Marking the app as rated first stops startCamera from prompting
	                    		// again.
	                    		markRated(context);
	                    		storeHelper.openStore(MainActivity.this, OtherGamesHelper.getAppId(403), OtherGamesHelper.getAppUrl(403));
	                    }
	                });
	            builder.setNegativeButton(R.string.rate_cancel,
	            	new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	// Declining goes back through the start path. The rate time was just
	                    	// saved, so startCamera now opens the camera screen.
	                    	onClick_Start(null);
	                    }
	                });
	            return builder.create();
	        }
		case 2: // show info
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setTitle(R.string.app_name);
            builder2.setIcon(R.mipmap.ic_launcher_round);
            builder2.setMessage(R.string.info);
            builder2.setPositiveButton(R.string.ok, null);
            return builder2.create();
		case 3: // permission denied
			AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
			builder3.setTitle(R.string.permission_title);
			builder3.setIcon(android.R.drawable.ic_dialog_alert);
			builder3.setMessage(R.string.permission_msg);
			builder3.setPositiveButton(R.string.permission_again,
				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
						startWithPermissionCheck();
                    }
                });
			builder3.setNegativeButton(R.string.permission_cancel, null);
			return builder3.create();
		case 4: // show GDPR related info page
			AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
			builder4.setTitle(R.string.app_name);
			builder4.setIcon(R.mipmap.ic_launcher_round);
			builder4.setMessage(R.string.info);
			builder4.setPositiveButton(R.string.ok, null);
			builder4.setNegativeButton(R.string.advertisements_consent,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Activity context = MainActivity.this;
							// After the consent is reset, this activity finishes and the app
							// restarts from its launch intent with CLEAR_TOP.
							GDPRCheckActivity.resetConsent(context);
							Intent restartIntent = context.getBaseContext().getPackageManager().getLaunchIntentForPackage( context.getBaseContext().getPackageName() );
							restartIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
							MainActivity.this.finish();
							context.startActivity(restartIntent);
						}
					});
			return builder4.create();
		}
		return null;		
	}

	@Override
	protected void onDestroy() {
		if (bannerAd != null) {
			bannerAd.destroy();
			bannerAd = null;
		}
		
		if (interstitialAd != null) {
			interstitialAd.destroy();
			interstitialAd = null;
		}
		// Clearing animating and interrupting the sleep lets EarthquakeThread leave its loop at
		// once, instead of after the next five-second wait.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			animating = false;
			if (animThread != null) {
				animThread.interrupt();
				animThread = null;
			}
		}
		super.onDestroy();
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial arg0) {}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial arg0) {
		// Loads the next interstitial so one can be ready for the next return from the camera.
		interstitialAd.load();
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial arg0, MoPubErrorCode errorCode) {}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial arg0) {}

	@Override
	public void onInterstitialShown(MoPubInterstitial arg0) {}

	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// 10001 is the request code startWithPermissionCheck uses. An empty result, as when the
		// request is interrupted, counts as denied and shows dialog 3.
		case 10001: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startCamera();
			}
			else {
				showDialog(3);
			}
		}
		}

	}

	@Override
protected void onResume() {
		super.onResume();
		OtherGamesHelper.refresh(this);
		resumed = true;
		// The flag is cleared before the dialog shows, so the info dialog appears only once across
		// launches.
		if (isFirstRun(this)) {
	        clearFirstRun(this);
	        showDialog(2);
		}
		// A thread starts only when none exists, so resuming again does not add a second one;
		// onPause leaves it running.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (animThread == null)) {
			animating = true;
			animThread = new EarthquakeThread();
			animThread.start();
		}
	}
	
	private void startCamera() {
		long rateTime = loadRateTime(this);
		// The rate time starts at -1, so the very first start never prompts. Example: the first
		// start saves 0. On the next start, now minus 0 exceeds 1,200,000 ms (20 minutes), so an
		// unrated user is prompted and the time is reset to now. After that, prompts come at most
		// every 20 minutes.
		if (!isRated(this) && (rateTime != -1) && (System.currentTimeMillis() - rateTime) > 1200000L) {
    		saveRateTime(System.currentTimeMillis(), this);
			showDialog(1);
		}
		else {
			// Only the first start changes the time, from -1 to 0, which makes the next start
			// eligible for the prompt.
			if ( loadRateTime(this) == -1 ) {
				saveRateTime(0,this);
			}
			startActivityForResult(new Intent(this, CameraActivity.class), 54678);	
		}
	}
	
	private void startWithPermissionCheck() {
		// If permission is already granted, the camera starts directly; otherwise the answer
		// arrives in onRequestPermissionsResult with code 10001.
		if (ContextCompat.checkSelfPermission(this,
		        Manifest.permission.CAMERA)
		        != PackageManager.PERMISSION_GRANTED) {		    
		    ActivityCompat.requestPermissions(this,
	                new String[]{Manifest.permission.CAMERA},
	                10001);		    
		}
		else {
			startCamera();
		}
	}
	
	private void saveGradientSelection(int selection) {
		SharedPreferences prefs = getSharedPreferences("THERMOCAM", MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("GRAD_MAP", selection);
		ed.commit();
	}

	private void saveLuminanceType(int lumaType) {
		SharedPreferences prefs = getSharedPreferences("THERMOCAM", MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("LUM_TYPE", lumaType);
		ed.commit();
	}
	
	/**
	 * The default of 0 selects the first night filter when nothing was saved. The method is public
	 * and static so other screens can read the choice.
	 */
	public static final int loadLuminanceType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("THERMOCAM", Context.MODE_PRIVATE);
		int lumaType = prefs.getInt("LUM_TYPE", 0);
		
		return lumaType;
	}
	
	/**
	 * The same default of 0 selects the first gradient.
	 */
	public static final int loadGradientSelection(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("THERMOCAM", Context.MODE_PRIVATE);
		int selection = prefs.getInt("GRAD_MAP", 0);
		
		return selection;
	}
	
	/**
	 * -1 means never saved, 0 means saved on the first camera start, and any other value is the
	 * time of the last rate prompt in milliseconds.
	 */
	public static long loadRateTime(Context context){
		SharedPreferences prefs = context.getSharedPreferences(
        	"RATED_SHARE", Context.MODE_PRIVATE);
		final long time = prefs.getLong("ThermalCameraHD.rateTime", -1);
		return time;
	}

	public static void saveRateTime(final long time, Context context){
        SharedPreferences prefs = context.getSharedPreferences(
        	"RATED_SHARE", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("ThermalCameraHD.rateTime", time);
        ed.commit();
    }
	
	/**
	 * Sleeps five seconds, then posts a runnable to the UI thread. The runnable picks a random
	 * other-games icon and plays the earthquake animation on it if the view exists, is visible and
	 * the activity is resumed. The loop runs until animating is cleared.
	 */
	public class EarthquakeThread extends Thread {
		
		 @Override
		 public void run() {
			 while (animating) {
				 try {
					 Thread.sleep(5000);
					 handler.post(new Runnable(){
						 public void run() {
							 if (resumed) {
								 Random r = new Random();
								 int targetId = r.nextInt(otherGameIds.length);
								 View v = findViewById(otherGameIds[targetId]);
								 if ((v != null) && (v.getVisibility() == View.VISIBLE)) {
									 Animation earthquake = AnimationUtils.loadAnimation(MainActivity.this, R.anim.earthquake);
									 v.startAnimation(earthquake);
								 }
							 }
						 }
					 });
				 }
				 catch (Exception e) {}
			 }
		 }
	 }
}
