package com.taltator.addapptr.ad;

import android.app.Activity;

import com.taltator.addapptr.PlacementSize;

/**
 * Base of the network adapters: they report through the notify methods to the placement that
 * holds them. A click or a shown ad pauses the app for the ad until it is dismissed.
 */
public abstract class Ad {

	public interface Listener {
		void onAdLoaded(Ad ad);
		void onAdFailedToLoad(Ad ad, String error);
		void onPauseForAd(Ad ad);
		void onResumeAfterAd(Ad ad);
		void onUserEarnedIncentive(Ad ad);
	}

	/**
	 * Must be set before any notify method is called.
	 */
	private Listener listener;
	/**
	 * Makes pause and resume come once per visit: repeated clicks pause once, and resume only
	 * follows a pause.
	 */
	private boolean pausedForAd;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing unless an adapter overrides it.
	 */
	public void load(Activity activity, String networkKey, PlacementSize size) {
	}

	/**
	 * Being back in the app means the ad was dismissed.
	 */
	public void resume(Activity activity) {
		fallbackNotifyListenerThatAdWasDismissed();
	}

	public abstract void unload();

	protected void notifyListenerThatAdWasLoaded() {
		listener.onAdLoaded(this);
	}

	protected void notifyListenerThatAdFailedToLoad(String error) {
		listener.onAdFailedToLoad(this, error);
	}

	protected void notifyListenerThatAdWasClicked() {
		pauseForAd();
	}

	protected void notifyListenerThatAdIsShown() {
		pauseForAd();
	}

	protected void notifyListenerThatUserEarnedIncentive() {
		listener.onUserEarnedIncentive(this);
	}

	/**
	 * Silent when not paused, so resuming without a click or show reports nothing.
	 */
	protected void fallbackNotifyListenerThatAdWasDismissed() {
		if (pausedForAd) {
			pausedForAd = false;
			listener.onResumeAfterAd(this);
		}
	}

	private void pauseForAd() {
		if (!pausedForAd) {
			pausedForAd = true;
			listener.onPauseForAd(this);
		}
	}
}
