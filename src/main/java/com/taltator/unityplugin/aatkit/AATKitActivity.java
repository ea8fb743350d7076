/*
 * Bridges a Unity game to the AATKit ad library on Android through the public aatkit* methods of
 * the object instance() returns. Each call checks the current activity and both init flags, then
 * runs its work on the UI thread. Calls that return a value post a FutureTask and block on get();
 * the others post a Runnable. Two maps hold each placement name's AATKit id and whether autoreload
 * was switched on by name, and the lifecycle methods use them to stop and restart reloading.
 * Delegate callbacks map ids back to names and forward them with UnitySendMessage to the object
 * named at init, so an init method must run first.
 */
package com.taltator.unityplugin.aatkit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.PlacementSize;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Implements AATKit.Delegate so the kit's ad events reach aatkitHaveAd and the other callbacks
 * below; sInstance is the object registered as delegate.
 */
public class AATKitActivity implements AATKit.Delegate {

	private static final String TAG = "AATKitUnity";
	/**
	 * Reported by aatkitGetVersion together with the library's own version string.
	 */
	private static final String VERSION = "2.1.22";
	/**
	 * Size codes 0 to 3 double as indexes into PlacementSize.values() in aatkitCreatePlacement and
	 * choose the pixel size it returns.
	 */
	private static final int Banner320x53 = 0;
	private static final int Banner768x90 = 1;
	private static final int Banner300x250 = 2;
	private static final int Fullscreen = 3;
	/**
	 * Alignment codes read by aatkitSetPlacementAlignment; any other value keeps the gravity the
	 * LayoutParams constructor sets.
	 */
	private static final int TopLeft = 0;
	private static final int TopCenter = 1;
	private static final int TopRight = 2;
	private static final int BottomLeft = 3;
	private static final int BottomCenter = 4;
	private static final int BottomRight = 5;
	/**
	 * Not a PlacementSize index: aatkitCreatePlacement replaces it with Banner768x90 or
	 * Banner320x53 depending on the screen diagonal.
	 */
	private static final int BannerAuto = 10;

	private static AATKitActivity sInstance;
	/**
	 * Name of the Unity object that receives event messages; both init methods set it and
	 * aatkitEvent reads it.
	 */
	private String aatkitObject;
	/**
	 * Every isActivity call refreshes it from UnityPlayer.currentActivity; the posted tasks read
	 * this field when they run.
	 */
	private Activity activity = UnityPlayer.currentActivity;
	/**
	 * Set true inside the init task on the UI thread; isAATKit requires both this and
	 * AATKit.isInitialized().
	 */
	private boolean isInitialized = false;
	/**
	 * Only aatkitSetDebugEnabled changes it, and only to true; it gates log().
	 */
	private boolean debugLog = false;
	/**
	 * Placement name to AATKit id; creating the same name again overwrites the id.
	 */
	private HashMap<String, Integer> placementsMap = new HashMap<String, Integer>();
	/**
	 * Placement name to whether autoreload was started by name. Creation stores false, so every
	 * created name has an entry. Pause, resume, add and remove only start or stop reloading where
	 * this is true.
	 */
	private HashMap<String, Boolean> placementsAutoreload = new HashMap<String, Boolean>();

	/**
	 * Creates the object on the first call and returns the same one afterwards; the init methods
	 * register sInstance as the delegate.
	 */
	public static AATKitActivity instance() {
		if (sInstance == null) sInstance = new AATKitActivity();
		return sInstance;
	}

	// Activity delegate methods

	public void aatkitOnResume() {
		log("onResume");
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					AATKit.onActivityResume(activity);
					// Only placements whose autoreload was turned on from Unity are restarted,
					// mirroring the stop in aatkitOnPause; one removed from view waits for
					// aatkitAddPlacementToView.
					Iterator it = placementsAutoreload.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry pairs = (Map.Entry) it.next();
						View placementView = AATKit.getPlacementView(placementsMap.get(pairs.getKey()));
						// The check passes for a placement with no view, such as a fullscreen one,
						// or whose view still has a parent.
						if ((Boolean) pairs.getValue() && (placementView == null || placementView.getParent() != null)) AATKit.startPlacementAutoReload(placementsMap.get(pairs.getKey()));
					}
				}
			});
		}
	}

	public void aatkitOnPause() {
		log("onPause");
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stops only the flagged placements and leaves their flags set, so
					// aatkitOnResume can tell which ones to restart.
					AATKit.onActivityPause(activity);
					Iterator it = placementsAutoreload.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry pairs = (Map.Entry) it.next();
						if ((Boolean) pairs.getValue()) AATKit.stopPlacementAutoReload(placementsMap.get(pairs.getKey()));
					}
				}
			});
		}
	}

	public void aatkitOnDestroy() {
		log("onDestroy");
		// When the caller is not the UI thread, runOnUiThread only queues this task. It may then
		// run after the maps below are cleared and AATKit.destroy() has returned, hence the second
		// isAATKit check inside it.
		if (isAATKit()) {
			if (isActivity()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isAATKit()) {
							AATKit.onActivityPause(activity);
							Iterator it = placementsAutoreload.entrySet().iterator();
							while (it.hasNext()) {
								Map.Entry pairs = (Map.Entry) it.next();
								if ((Boolean) pairs.getValue()) AATKit.stopPlacementAutoReload(placementsMap.get(pairs.getKey()));
							}
						}
					}
				});
			}
			// Clearing both maps forgets every placement name. isInitialized stays true, so later
			// calls pass isAATKit only while AATKit.isInitialized() does.
			placementsMap.clear();
			placementsAutoreload.clear();
			AATKit.destroy(); 
		}
	}

	// Internal useful methods

	private void log (String log) {
		// Messages passed here appear only after aatkitSetDebugEnabled; errors use Log.e directly
		// and always appear.
		if (debugLog) Log.d(TAG, log);
	}

	private boolean isActivity () {
		// Reading currentActivity again on each call keeps the field on the activity Unity
		// currently holds, which the UI-thread tasks then use.
		activity = UnityPlayer.currentActivity;
		if (activity == null) {
			Log.e(TAG, "Fatal error! Activity is null.");
			return false;
		} else return true;

	}

	private boolean isAATKit() {
		// Both flags are needed: the local one is set only by this class's init task, and the
		// other comes from the library.
		if (isInitialized && AATKit.isInitialized()) {
			return true;
		} else {
			Log.e(TAG, "Fatal error! aatkit is not initialized!");
			return false;
		}
	}

	/**
	 * Returns the physical screen diagonal in inches from pixel size and dpi, using the full
	 * display size where the API level allows. For example, 1536x2048 pixels at 264 dpi gives 5.82
	 * by 7.76 inches, a diagonal of about 9.70.
	 */
	@SuppressLint("NewApi")
	private double getDeviceScreenDiagonal(Activity activity) {
		WindowManager wm = activity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		float widthPixels = displayMetrics.widthPixels;
		float heightPixels = displayMetrics.heightPixels;

		// includes window decorations (statusbar bar/menu bar)
		if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
			// On API 14 to 16 the raw size is read by reflection; on any failure the getMetrics
			// values remain.
			try {
				widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch (Exception ignored) {
			}
		}
		// includes window decorations (statusbar bar/menu bar)
		if (Build.VERSION.SDK_INT >= 17) {
			try {
				// getRealMetrics also refreshes xdpi and ydpi. If the reflective getRealSize call
				// then fails, the pixel sizes keep their getMetrics values while the dpi stays
				// refreshed.
				display.getRealMetrics(displayMetrics);
				Point realSize = new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
				widthPixels = realSize.x;
				heightPixels = realSize.y;
			} catch (Exception ignored) {
			}
		}

		// calculate real diagonal screen size in inches
		float widthInches = widthPixels / displayMetrics.xdpi;
		float heightInches = heightPixels / displayMetrics.ydpi;

		// For example, 1080x1920 pixels at 480 dpi gives 2.25 by 4.0 inches, a diagonal of about
		// 4.59, which aatkitCreatePlacement treats as below its 6.5 threshold.
		return Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
	}

	/**
	 * Searches placementsMap linearly by value. Returns an empty string when no name has this id,
	 * and the first match in HashMap iteration order if several do.
	 */
	private String getPlacementNameById(int placementId) {
		String linkedKey = "";
		Iterator it = placementsMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			int linkedId = (Integer) pairs.getValue();
			if (linkedId == placementId) {
				linkedKey = (String) pairs.getKey();
				break;
			}
		}
		return linkedKey;
	}

	// Unity methods

	public void aatkitInit(final String object) {
		// The Unity object name is stored even when the kit is already initialized; init itself
		// runs only while AATKit reports it is not initialized.
		Log.d(TAG, "init");
		aatkitObject = object;
		if (isActivity() && !AATKit.isInitialized()) {
			// AATKit.init and the resume call run on the UI thread while get() blocks this thread
			// until they finish. If the caller is the UI thread, runOnUiThread runs the task at
			// once.
			FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					AATKit.init(activity.getApplication(), sInstance);
					// The activity is already in the foreground, so the kit is told of a resume
					// right away instead of waiting for aatkitOnResume.
					AATKit.onActivityResume(activity);
					// Set only after both calls succeed. If either throws, the flag stays false
					// and get() throws an ExecutionException, which is logged with its cause
					// below.
					isInitialized = true;
					return true;
				}
			});
			activity.runOnUiThread(futureResult);
			try {
				if (!futureResult.get()) Log.e(TAG, "Can't init aatkit!");
			} catch (Exception e) {
				e.printStackTrace();
				Throwable cause = e.getCause();
				Log.e(TAG, "init call error!", cause);
			}
		}
	}

	public void aatkitInitWithTestMode(final String object, final int testID) {
		Log.d(TAG, "initWithTestMode");
		aatkitObject = object;
		if (isActivity() && !AATKit.isInitialized()) {
			FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					Log.d(TAG, "Init testID = " + testID);
					AATKit.init(activity.getApplication(), sInstance);
					// Test mode is switched on right after init and before the resume call, using
					// the id passed in.
					AATKit.enableTestMode(testID);
					AATKit.onActivityResume(activity);
					isInitialized = true;
					return true;
				}
			});
			activity.runOnUiThread(futureResult);
			try {
				if (!futureResult.get()) Log.e(TAG, "Can't init aatkit!");
			} catch (Exception e) {
				e.printStackTrace();
				Throwable cause = e.getCause();
				Log.e(TAG, "initWithTestMode call error!", cause);
			}
		}
	}

	/**
	 * Turns on log() output for every later call; nothing here turns it off again. The hint uses
	 * Log.d, so it prints whatever the flag says.
	 */
	public void aatkitSetDebugEnabled() {
		if (isActivity()) {
			Log.d(TAG, "Please use: 'adb shell setprop log.tag.AATKit VERBOSE' to get detailed debug logs.");
			debugLog = true;
		}
	}

	public void aatkitSetDebugShakeEnabled(final boolean enabled) {
		log("setDebugShakeEnabled = " + enabled);
		if (isActivity() && isAATKit())
			activity.runOnUiThread(new Runnable() {					
				@Override
				public void run() {
					if (enabled) {
						AATKit.enableDebugScreen();
					} else {
						AATKit.disableDebugScreen();
					}
				}
			});
	}

	public String aatkitGetVersion() {
		log("getVersion");
		// Needs no init check; it only combines the plugin constant with the library's version
		// string.
		return VERSION + " (internal " + AATKit.getVersion() + ")";
	}

	public boolean aatkitIsNetworkEnabled(final int network) {
		if (isActivity() && isAATKit()) {
			FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					boolean value = false;
					// The integer is taken as an ordinal of the local enum, then mapped to the
					// library's AdNetwork. IAD and MADVERTISE have no case, so they reach default
					// and return false. An index outside the enum throws inside the task, get()
					// wraps it, and the method returns false.
					AATKitAdNetwork aatkitNetwork = AATKitAdNetwork.values()[network];
					switch (aatkitNetwork) {
						case ADCOLONY: value = AATKit.isNetworkEnabled(AdNetwork.ADCOLONY); break;
						case ADMOB: value = AATKit.isNetworkEnabled(AdNetwork.ADMOB); break;
						case ADX: value = AATKit.isNetworkEnabled(AdNetwork.ADX); break;
						case AMAZON: value = AATKit.isNetworkEnabled(AdNetwork.AMAZON); break;
						case APPLIFT: value = AATKit.isNetworkEnabled(AdNetwork.APPLIFT); break;
						case APPLOVIN: value = AATKit.isNetworkEnabled(AdNetwork.APPLOVIN); break;
						case APPRUPT: value = AATKit.isNetworkEnabled(AdNetwork.APPRUPT); break;
						case DFP: value = AATKit.isNetworkEnabled(AdNetwork.DFP); break;
						case EMPTY: value = AATKit.isNetworkEnabled(AdNetwork.EMPTY); break;
						case FACEBOOK: value = AATKit.isNetworkEnabled(AdNetwork.FACEBOOK); break;
						case HOUSE: value = AATKit.isNetworkEnabled(AdNetwork.HOUSE); break;
						case INMOBI: value = AATKit.isNetworkEnabled(AdNetwork.INMOBI); break;
						case LOOPME: value = AATKit.isNetworkEnabled(AdNetwork.LOOPME); break;
						case MDOTM: value = AATKit.isNetworkEnabled(AdNetwork.MDOTM); break;
						case MILLENNIAL: value = AATKit.isNetworkEnabled(AdNetwork.MILLENNIAL); break;
						case MOBFOX: value = AATKit.isNetworkEnabled(AdNetwork.MOBFOX); break;
						case MOPUB: value = AATKit.isNetworkEnabled(AdNetwork.MOPUB); break;
						case NEXAGE: value = AATKit.isNetworkEnabled(AdNetwork.NEXAGE); break;
						case OPENX: value = AATKit.isNetworkEnabled(AdNetwork.OPENX); break;
						case PLAYHAVEN: value = AATKit.isNetworkEnabled(AdNetwork.PLAYHAVEN); break;
						case PUBMATIC: value = AATKit.isNetworkEnabled(AdNetwork.PUBMATIC); break;
						case SMAATO: value = AATKit.isNetworkEnabled(AdNetwork.SMAATO); break;
						case SMARTAD: value = AATKit.isNetworkEnabled(AdNetwork.SMARTAD); break;
						case SMARTSTREAMTV: value = AATKit.isNetworkEnabled(AdNetwork.SMARTSTREAMTV); break;
						case UNITYADS: value = AATKit.isNetworkEnabled(AdNetwork.UNITYADS); break;
						default: log("This network does not exist or it's not supported!"); break;
					}
					log("isNetworkEnabled" + network + " = " + value);
					return value;
				}
			});
			activity.runOnUiThread(futureResult);
			try {
				return futureResult.get();
			} catch (Exception e) {
				e.printStackTrace();
				Throwable cause = e.getCause();
				Log.e(TAG, "isNetworkEnabled call error!", cause);
			}
		}
		return false;
	}

	public void aatkitSetNetworkEnabled(final int network, final boolean enabled) {
		log("setNetworkEnabled " + network);
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Uses the same ordinal mapping as aatkitIsNetworkEnabled, and IAD and
					// MADVERTISE only log. The method returns before the change is applied on the
					// UI thread.
					AATKitAdNetwork aatkitNetwork = AATKitAdNetwork.values()[network];
					switch (aatkitNetwork) {
						case ADCOLONY: AATKit.setNetworkEnabled(AdNetwork.ADCOLONY, enabled); break;
						case ADMOB: AATKit.setNetworkEnabled(AdNetwork.ADMOB, enabled); break;
						case ADX: AATKit.setNetworkEnabled(AdNetwork.ADX, enabled); break;
						case AMAZON: AATKit.setNetworkEnabled(AdNetwork.AMAZON, enabled); break;
						case APPLIFT: AATKit.setNetworkEnabled(AdNetwork.APPLIFT, enabled); break;
						case APPLOVIN: AATKit.setNetworkEnabled(AdNetwork.APPLOVIN, enabled); break;
						case APPRUPT: AATKit.setNetworkEnabled(AdNetwork.APPRUPT, enabled); break;
						case DFP: AATKit.setNetworkEnabled(AdNetwork.DFP, enabled); break;
						case EMPTY: AATKit.setNetworkEnabled(AdNetwork.EMPTY, enabled); break;
						case FACEBOOK: AATKit.setNetworkEnabled(AdNetwork.FACEBOOK, enabled); break;
						case HOUSE: AATKit.setNetworkEnabled(AdNetwork.HOUSE, enabled); break;
						case INMOBI: AATKit.setNetworkEnabled(AdNetwork.INMOBI, enabled); break;
						case LOOPME: AATKit.setNetworkEnabled(AdNetwork.LOOPME, enabled); break;
						case MDOTM: AATKit.setNetworkEnabled(AdNetwork.MDOTM, enabled); break;
						case MILLENNIAL: AATKit.setNetworkEnabled(AdNetwork.MILLENNIAL, enabled); break;
						case MOBFOX: AATKit.setNetworkEnabled(AdNetwork.MOBFOX, enabled); break;
						case MOPUB: AATKit.setNetworkEnabled(AdNetwork.MOPUB, enabled); break;
						case NEXAGE: AATKit.setNetworkEnabled(AdNetwork.NEXAGE, enabled); break;
						case OPENX: AATKit.setNetworkEnabled(AdNetwork.OPENX, enabled); break;
						case PLAYHAVEN: AATKit.setNetworkEnabled(AdNetwork.PLAYHAVEN, enabled); break;
						case PUBMATIC: AATKit.setNetworkEnabled(AdNetwork.PUBMATIC, enabled); break;
						case SMAATO: AATKit.setNetworkEnabled(AdNetwork.SMAATO, enabled); break;
						case SMARTAD: AATKit.setNetworkEnabled(AdNetwork.SMARTAD, enabled); break;
						case SMARTSTREAMTV: AATKit.setNetworkEnabled(AdNetwork.SMARTSTREAMTV, enabled); break;
						case UNITYADS: AATKit.setNetworkEnabled(AdNetwork.UNITYADS, enabled); break;
						default: log("This network does not exist or it's not supported!"); break;
					}
				}
			});
		}
	}

	public void aatkitSetInitialRules(final String rules) {
		log("setInitialRules");
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {					
				@Override
				public void run() {
					// The rules string goes to the kit unchanged; the calling method has already
					// returned by the time this runs.
					AATKit.setInitialRules(rules);
				}
			});
		}
	}

	public void aatkitEnableRulesCaching() {
		log("enableRulesCaching");
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {					
				@Override
				public void run() {
					// Only ever enables caching; no method here disables it.
					AATKit.setRuleCachingEnabled(true);
				}
			});
		}
	}

	// Placement methods


	public String aatkitCreatePlacement(final String placement, final int placementSize) {
		// Creates the placement on the UI thread and returns its pixel size as "WxH". Returns null
		// when the checks fail or the task throws.
		log("createPlacement: " + placement + " - " + placementSize);
		if (isActivity() && isAATKit()) {
			FutureTask<String> futureResult = new FutureTask<String>(new Callable<String>() {
				public String call() throws Exception {
					int size = placementSize;
					int placementId = 0;
					// BannerAuto picks the large banner for diagonals of 6.5 inches or more. size
					// is rewritten so that the switch below reports the banner that was chosen.
					if (placementSize == BannerAuto) {
						if (getDeviceScreenDiagonal(activity) >= 6.5) {
							size = Banner768x90;
							placementId = AATKit.createPlacement(placement, PlacementSize.Banner768x90);
						} else {
							size = Banner320x53;
							placementId = AATKit.createPlacement(placement, PlacementSize.Banner320x53);
						}
					} else {
						// Any other code indexes PlacementSize.values() directly, so it selects by
						// that enum's declaration order. A code past its end throws, and the
						// caller gets null.
						placementId = AATKit.createPlacement(placement, PlacementSize.values()[placementSize]);
					}
					// Banners, including BannerAuto, are attached at once to the content
					// FrameLayout at bottom centre; fullscreen placements get no view here.
					if (placementSize != Fullscreen) {
						FrameLayout mainLayout = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);
						View placementView = AATKit.getPlacementView(placementId);
						LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
						mainLayout.addView(placementView, params);
					}
					// Creating an existing name again overwrites its id and resets its autoreload
					// flag to false.
					placementsMap.put(placement, placementId);
					placementsAutoreload.put(placement, false);
					// Banner sizes are dp multiplied by density and rounded: at 1.5, 768x90
					// becomes 1152x135.
					float density = activity.getApplicationContext().getResources().getDisplayMetrics().density;
					int width = 0;
					int height = 0;
					// Sizes are in pixels: 320x53 dp at density 2.0 returns "640x106".
					switch (size) {
						case Banner320x53: width = Math.round(320*density); height = Math.round(53*density); break;
						case Banner768x90: width = Math.round(768*density); height = Math.round(90*density); break;
						case Banner300x250: width = Math.round(300*density); height = Math.round(250*density); break;
						// Fullscreen reports the getMetrics pixel size, not the raw or real size
						// that getDeviceScreenDiagonal prefers.
						case Fullscreen:
							WindowManager wm = activity.getWindowManager();
							Display display = wm.getDefaultDisplay();
							DisplayMetrics displayMetrics = new DisplayMetrics();
							display.getMetrics(displayMetrics);
							width = displayMetrics.widthPixels;
							height = displayMetrics.heightPixels;
							break;
					}
					log("placement size: " + width + "x" + height);
					return width + "x" + height;
				}
			});
			activity.runOnUiThread(futureResult);
			try {
				return futureResult.get();
			} catch (Exception e) {
				e.printStackTrace();
				Throwable cause = e.getCause();
				Log.e(TAG, "createPlacement call error!", cause);
			}
		}
		return null;
	}

	public void aatkitAddPlacementToView(final String placement) {
		// The name must already exist, because the map lookups unbox to int. addView needs a view
		// without a parent, and aatkitCreatePlacement already attaches banners, so this call
		// follows aatkitRemovePlacementFromView.
		log("addPlacementToView: " + placement);
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FrameLayout mainLayout = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);
					View placementView = AATKit.getPlacementView(placementsMap.get(placement));
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
					mainLayout.addView(placementView, params);
					// Reloading restarts only if it was started by name, since removal stopped it
					// but kept the flag.
					if (placementsAutoreload.get(placement)) {
						AATKit.startPlacementAutoReload(placementsMap.get(placement));
					}
				}
			});
		}
	}

	public void aatkitRemovePlacementFromView(final String placement) {
		log("removePlacementFromView: " + placement);
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FrameLayout mainLayout = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);
					View placementView = AATKit.getPlacementView(placementsMap.get(placement));
					// The autoreload flag stays set so that aatkitAddPlacementToView can restart
					// reloading; aatkitOnResume skips this placement while its view has no parent.
					mainLayout.removeView(placementView);
					if (placementsAutoreload.get(placement)) {
						AATKit.stopPlacementAutoReload(placementsMap.get(placement));
					}
				}
			});
		}
	}

	public void aatkitStartPlacementAutoReload(final String placement) {
		log("startPlacementAutoReload: " + placement);
		if (isActivity() && isAATKit()) { 
			activity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					AATKit.startPlacementAutoReload(placementsMap.get(placement));
					// With the flag true, pause, resume, add and remove manage this placement's
					// reloading from now on.
					placementsAutoreload.put(placement, true);
				}
			});
		}
	}

	public void aatkitStopPlacementAutoReload(final String placement) {
		log("stopPlacementAutoReload: " + placement);
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					AATKit.stopPlacementAutoReload(placementsMap.get(placement));
					// With the flag false, the lifecycle and view methods leave this placement's
					// reloading alone.
					placementsAutoreload.put(placement, false);
				}
			});
		}
	}

	public void aatkitReloadPlacement(final String placement) {
		log("reloadPlacement: " + placement);
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					// A single reload request that leaves the autoreload flag unchanged.
					AATKit.reloadPlacement(placementsMap.get(placement));
				}
			});
		}
	}

	public void aatkitSetPlacementSubId(final String placement, final int subID) {
		log("setPlacementSubId: " + placement + " - " + subID);
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					// The sub-id is passed through unchanged; the map lookup needs a created name.
					AATKit.setPlacementSubID(placementsMap.get(placement), subID);
				}
			});
		}
	}

	public void aatkitStartPlacementAutoReloadWithSeconds (final String placement, final int seconds) {
		log("startPlacementAutoReloadWithSeconds: " + placement + " - " + seconds);
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					// Unlike aatkitStartPlacementAutoReload, this leaves placementsAutoreload
					// unchanged, so pause, resume, add and remove neither stop nor restart this
					// reload.
					AATKit.startPlacementAutoReload(placementsMap.get(placement), seconds);
				}
			});
		}
	}

	public void aatkitSetPlacementAlignment (final String placement, final int alignment) {
		log("setPlacementAlignment: " + placement + " - " + alignment);
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					View placementView = AATKit.getPlacementView(placementsMap.get(placement));
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// A new LayoutParams replaces the old one, which drops any margins set by
					// aatkitSetPlacementPosition. For example, BottomRight (5) gives BOTTOM|RIGHT.
					switch (alignment) {
						case TopLeft: params.gravity = Gravity.TOP | Gravity.LEFT; break;
						case TopCenter: params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; break;
						case TopRight: params.gravity = Gravity.TOP | Gravity.RIGHT; break;
						case BottomLeft: params.gravity = Gravity.BOTTOM | Gravity.LEFT; break;
						case BottomCenter: params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; break;
						case BottomRight: params.gravity = Gravity.BOTTOM | Gravity.RIGHT; break;
					}
					placementView.setLayoutParams(params);
				}
			});
		}
	}

	public void aatkitSetPlacementPosition (final String placement, final int x, final int y) {
		log("setPlacementPosition: " + placement + " - " + x + "x" + y);
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					View placementView = AATKit.getPlacementView(placementsMap.get(placement));
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// x and y become pixel margins from the top-left corner of the content frame,
					// replacing any alignment set before.
					params.gravity = Gravity.TOP | Gravity.LEFT;
					params.leftMargin = x;
					params.topMargin  = y;
					placementView.setLayoutParams(params);
				}
			});
		}
	}

	public boolean aatkitShowPlacement(final String placement) {
		log("showPlacement: " + placement);
		if (isActivity() && isAATKit()){
			FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					// Returns the kit's result for this placement id; an unknown name or any
					// exception ends in false.
					return AATKit.showPlacement(placementsMap.get(placement));
				}
			});
			activity.runOnUiThread(futureResult);
			try {
				return futureResult.get();
			} catch (Exception e) {
				e.printStackTrace();
				Throwable cause = e.getCause();
				Log.e(TAG, "showPlacement call error!", cause);
			}
		}
		return false;
	}

	// Promo methods

	public void aatkitEnablePromo() {
		// The promo calls post to the UI thread and return before the kit acts.
		log("enablePromo");
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					AATKit.enablePromo();
				}
			});
		}
	}

	public void aatkitDisablePromo() {
		log("disablePromo");
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					AATKit.disablePromo();
				}
			});
		}
	}

	public void aatkitPreparePromo() {
		log("preparePromo");
		if (isActivity() && isAATKit()) {
			activity.runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					AATKit.preparePromo();
				}
			});
		}
	}

	/**
	 * Blocks on the UI-thread call in the same way as aatkitShowPlacement, and returns false when
	 * the checks fail or the call throws.
	 */
	public boolean aatkitShowPromo() {
		log("showPromo");
		if (isActivity() && isAATKit()) {
			FutureTask<Boolean> futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return AATKit.showPromo();
				}
			});
			activity.runOnUiThread(futureResult);
			try {
				return futureResult.get();
			} catch (Exception e) {
				e.printStackTrace();
				Throwable cause = e.getCause();
				Log.e(TAG, "showPromo call error!", cause);
			}
		}
		return false;
	}

	// Native events

	public void aatkitHaveAd(int placementId) {
		// Each delegate callback looks up the name twice, once for the debug log and once in
		// aatkitEvent, and forwards an event named after the callback.
		log("EventHaveAd: " + getPlacementNameById(placementId));
		aatkitEvent("OnHaveAd", placementId);
	}

	public void aatkitNoAd(int placementId) {
		log("EventNoAds: " + getPlacementNameById(placementId));
		aatkitEvent("OnNoAd", placementId);
	}

	/**
	 * Rule-download results are not forwarded to Unity.
	 */
	public void aatkitObtainedAdRules(boolean success) {}

	public void aatkitPauseForAd(int placementId) {
		log("EventPauseForAd: " + getPlacementNameById(placementId));
		aatkitEvent("OnPauseForAd", placementId);
	}

	public void aatkitResumeAfterAd(int placementId) {
		log("EventResumeAfterAd: " + getPlacementNameById(placementId));
		aatkitEvent("OnResumeAfterAd", placementId);
	}

	public void aatkitShowingEmpty(int placementId) {
		log("EventShowingEmpty: " + getPlacementNameById(placementId));
		aatkitEvent("OnShowingEmpty", placementId);
	}

	/**
	 * Also not forwarded to Unity.
	 */
	public void aatkitUnknownBundleId() {}

	public void aatkitUserEarnedIncentive(int placementId) {
		log("EventUserEarnedIncentive: " + getPlacementNameById(placementId));
		aatkitEvent("OnUserEarnedIncentive", placementId);
	}

	private void aatkitEvent(String action, int placementId) {
		// UnitySendMessage calls the method named by action on the Unity object named at init,
		// passing the placement name as its string. An id missing from placementsMap sends an
		// empty name.
		UnityPlayer.UnitySendMessage(aatkitObject, action, getPlacementNameById(placementId));
	}

	/**
	 * Callers' network codes are ordinals of this enum, so reordering the entries changes which
	 * network each code means.
	 */
	private static enum AATKitAdNetwork {
		ADCOLONY, 
		ADMOB, 
		ADX, 
		AMAZON, 
		APPLIFT, 
		APPLOVIN, 
		APPRUPT, 
		DFP, 
		EMPTY, 
		FACEBOOK, 
		HOUSE, 
		IAD, 
		INMOBI, 
		LOOPME, 
		MADVERTISE, 
		MDOTM, 
		MILLENNIAL, 
		MOBFOX, 
		MOPUB, 
		NEXAGE, 
		OPENX, 
		PLAYHAVEN, 
		PUBMATIC, 
		SMAATO, 
		SMARTAD, 
		SMARTSTREAMTV, 
		UNITYADS
	}
}
