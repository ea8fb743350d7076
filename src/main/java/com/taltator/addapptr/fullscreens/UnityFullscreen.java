/*
 * Adapts the static UnityAds SDK to a fullscreen ad. load splits the network key into a game id
 * and an optional zone and initializes the SDK with a new listener. When an earlier load has
 * already run, it also checks availability, either at once or after a delay. reportedAvailability
 * is shared by the fetch callbacks and the delayed check, so each load reports loaded or failed at
 * most once. The static initialized flag is shared by all instances. show applies the stored zone
 * and shows only when the SDK allows it, and unload cancels the pending check and detaches the
 * listener.
 */
package com.taltator.addapptr.fullscreens;

import android.app.Activity;
import android.os.Handler;

import com.taltator.addapptr.PlacementSize;
import com.taltator.addapptr.ad.FullscreenAd;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

public class UnityFullscreen extends FullscreenAd {

	private static final int AVAILABILITY_CHECK_DELAY = 5000;
	private static boolean initialized;
	private final Handler handler = new Handler();
	private String zone;
	private boolean reportedAvailability;

	@Override
	public void load(Activity activity, String networkKey, PlacementSize size) {
		super.load(activity, networkKey, size);

		// For "12345:video" the game id is "12345" and the zone is "video"; a key without a colon
		// leaves zone as it was, which is null on a first load.
		String[] parts = networkKey.split(":");
		String gameId = parts[0];
		if (parts.length > 1) {
			zone = parts[1];
		}

		reportedAvailability = false;
		// Cancels a delayed check still pending from an earlier load so it cannot report against
		// this one.
		handler.removeCallbacksAndMessages(null);
		UnityAds.init(activity, gameId, createListener());

		// Availability is only checked here if UnityAds was already initialized by an earlier load
		if (initialized) {
			UnityAds.changeActivity(activity);
			UnityAds.setListener(createListener());
			if (UnityAds.canShowAds() && UnityAds.canShow()) {
				if (!reportedAvailability) {
					reportedAvailability = true;
					notifyListenerThatAdWasLoaded();
				}
			} else {
				// Can't tell immediately, hence we check in a while
				// After 5000 ms the ad counts as failed if still unavailable, unless a fetch
				// callback already reported.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (UnityAds.canShowAds() && UnityAds.canShow()) {
							if (!reportedAvailability) {
								reportedAvailability = true;
								notifyListenerThatAdWasLoaded();
							}
						} else {
							if (!reportedAvailability) {
								reportedAvailability = true;
								notifyListenerThatAdFailedToLoad(null);
							}
						}
					}
				}, AVAILABILITY_CHECK_DELAY);
			}
		}

		// Set only after the check, so the very first load relies on the fetch callbacks alone to
		// report.
		initialized = true;
	}

	private IUnityAdsListener createListener() {
		return new IUnityAdsListener() {
			@Override
			public void onVideoStarted() {
			}
			
			@Override
			public void onVideoCompleted(String itemKey, boolean skipped) {
				// A skipped video earns no incentive.
				if (!skipped) {
					notifyListenerThatUserEarnedIncentive();
				}
			}
			
			@Override
			public void onShow() {
				notifyListenerThatAdIsShown();
			}
			
			@Override
			public void onHide() {
			}
			
			@Override
			public void onFetchFailed() {
				if (!reportedAvailability) {
					reportedAvailability = true;
					notifyListenerThatAdFailedToLoad(null);
				}
			}
				
			@Override
			public void onFetchCompleted() {
				if (!reportedAvailability) {
					reportedAvailability = true;
					notifyListenerThatAdWasLoaded();
				}
			}
		};
}

	@Override
	public void resume(Activity activity) {
		super.resume(activity);
		UnityAds.changeActivity(activity);
	}

	@Override
	public boolean show() {
		// Zone is set just before showing, also when null, since instances may use different zones.
		UnityAds.setZone(zone);
		if (UnityAds.canShow() && UnityAds.canShowAds()) {
			UnityAds.show();
			return true;
		}
		return false;
	}

	@Override
	public void unload() {
		// Removing pending callbacks stops the delayed check from notifying after unload.
		handler.removeCallbacksAndMessages(null);
		UnityAds.setListener(null);
	}
}
