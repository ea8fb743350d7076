/*
 * Wraps a MASTAdView as a banner. load parses the network key as an integer zone, builds the view,
 * attaches request and activity listeners and requests an ad. The listener callbacks become the
 * base class's loaded, failed, clicked and dismissed notifications. The notifiedClick flag is
 * shared by the activity callbacks and resume: it makes the first of leaving the app or opening a
 * URL report one click, and a close report dismissal only after such a click. unload detaches the
 * listeners and drops the view, so getBannerView returns null afterwards.
 */
package com.taltator.addapptr.banners;

import android.app.Activity;
import android.view.View;

import com.taltator.addapptr.PlacementSize;
import com.taltator.addapptr.ad.BannerAd;
import com.moceanmobile.mast.MASTAdView;
import com.moceanmobile.mast.MASTAdViewDelegate;

import java.util.Map;

public class PubMaticBanner extends BannerAd {

	private MASTAdView banner;
	private boolean notifiedClick;

	@Override
	public void load(Activity activity, String networkKey, PlacementSize size) {
		super.load(activity, networkKey, size);

		int zoneId;
		try {
			// A key such as "1234" gives zone 1234, while "abc" fails the load before any new view
			// is created.
			zoneId = Integer.parseInt(networkKey);
		} catch (NumberFormatException e) {
			notifyListenerThatAdFailedToLoad("cannot parse zoneId- number format exception");
			return;
		}

		banner = new MASTAdView(activity);
		banner.setZone(zoneId);
		banner.setRequestListener(createRequestListener());
		banner.setActivityListener(createActivityListener());
		banner.update();
	}

	private MASTAdViewDelegate.ActivityListener createActivityListener() {
		return new MASTAdViewDelegate.ActivityListener() {
			@Override
			public void onLeavingApplication(MASTAdView view) {
				// Leaving the app and opening a URL may both follow one tap, and the flag keeps
				// that tap from being reported as two clicks.
				if (!notifiedClick) {
					notifiedClick = true;
					notifyListenerThatAdWasClicked();
				}
			}

			@Override
			public boolean onOpenUrl(MASTAdView view, String url) {
				if (!notifiedClick) {
					notifiedClick = true;
					notifyListenerThatAdWasClicked();
				}
				return false;
			}

			@Override
			public boolean onCloseButtonClick(MASTAdView view) {
				// Dismissal is reported only after a click this wrapper reported, and clearing the
				// flag lets the next click count again.
				if (notifiedClick) {
					fallbackNotifyListenerThatAdWasDismissed();
					notifiedClick = false;
				}
				return false;
			}
		};
	}

	private MASTAdViewDelegate.RequestListener createRequestListener() {
		return new MASTAdViewDelegate.RequestListener() {

			@Override
			public void onFailedToReceiveAd(MASTAdView view, Exception exception) {
				notifyListenerThatAdFailedToLoad(exception.getMessage());
			}

			@Override
			public void onReceivedAd(MASTAdView view) {
				notifyListenerThatAdWasLoaded();
			}

			@Override
			public void onReceivedThirdPartyRequest(MASTAdView view,
					Map<String, String> arg1, Map<String, String> arg2) {
				// A third-party request is not served here and counts as a load failure.
				notifyListenerThatAdFailedToLoad("Obtained third-party request");
			}
		};
	}

	@Override
	public View getBannerView() {
		return banner;
	}

	@Override
	public void unload() {
		if (banner != null) {
			banner.reset();
			// Listeners are detached so later SDK callbacks no longer reach this wrapper.
			banner.setActivityListener(null);
			banner.setRequestListener(null);
			banner = null;
		}
	}

	@Override
	public void resume(Activity activity) {
		super.resume(activity);
		// Coming back to the activity resets the click guard so a later tap is reported again.
		notifiedClick = false;
	}
}
