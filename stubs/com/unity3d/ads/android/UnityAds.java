// Stand-in for the Unity Ads SDK (a video ad network), with no network behind it: the first init
// posts a completed fetch, and show() plays a whole video at once, through the listener set then.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UnityAds {

	private static final String TAG = "UnityAds";
	private static IUnityAdsListener listener;
	private static Activity activity;
	private static String zone;
	private static boolean initialized;
	private static boolean fetched;
	private static boolean showing;

	public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
		Log.d(TAG, "init, game " + gameId);
		if (initialized) return;
		initialized = true;
		UnityAds.activity = activity;
		UnityAds.listener = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				fetched = true;
				if (UnityAds.listener != null) UnityAds.listener.onFetchCompleted();
			}
		});
	}

	public static void changeActivity(Activity activity) {
		UnityAds.activity = activity;
	}

	public static void setListener(IUnityAdsListener listener) {
		UnityAds.listener = listener;
	}

	public static boolean canShowAds() {
		return fetched;
	}

	public static boolean canShow() {
		return !showing;
	}

	public static void setZone(String zone) {
		UnityAds.zone = zone;
	}

	/**
	 * Callbacks fire before show() returns; the real SDK plays its video later, in another
	 * activity.
	 */
	public static void show() {
		IUnityAdsListener current = listener;
		if (current == null) return;
		Log.d(TAG, "show, zone " + zone + " in " + activity);
		showing = true;
		current.onShow();
		current.onVideoStarted();
		current.onVideoCompleted(zone, false);
		showing = false;
		current.onHide();
	}
}
