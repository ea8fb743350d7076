/*
 * Runs one placement's load cycle. reload takes the rules for its size, loadNext tries them in
 * order until an adapter starts loading, and the ad's listener calls then either install that ad
 * through replace or move on to the next rule. Two slots keep the installed ad apart from the one
 * in flight. A null container marks a fullscreen placement throughout.
 */
package com.taltator.addapptr;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.taltator.addapptr.ad.Ad;
import com.taltator.addapptr.ad.BannerAd;
import com.taltator.addapptr.ad.FullscreenAd;
import com.taltator.addapptr.banners.PubMaticBanner;
import com.taltator.addapptr.fullscreens.UnityFullscreen;

import java.util.Iterator;

/**
 * Loads its ads by the rules for its size, first loaded wins; a banner placement shows its
 * current ad in its container. Reports from an ad it no longer holds are dropped.
 */
class Placement implements Ad.Listener {

	final int id;
	final String name;
	final PlacementSize size;
	final FrameLayout container;
	int subId;
	private Ad current;
	private AdNetwork currentNetwork;
	private Ad loading;
	private AdNetwork loadingNetwork;
	/**
	 * Rules not yet tried in the current cycle; after a failed load the walk resumes here.
	 */
	private Iterator<AATKit.Rule> pending;
	/**
	 * Set once the fullscreen ad has been offered for showing; cleared whenever the current ad
	 * changes.
	 */
	private boolean shown;
	private int autoReloadSeconds;

	private final Runnable autoReload = new Runnable() {
		@Override
		public void run() {
			reload();
			// Reposts even when reload was refused, so the chain runs until stopAutoReload; 1000L
			// keeps the product a long.
			AATKit.handler.postDelayed(this, autoReloadSeconds * 1000L);
		}
	};

	Placement(int id, String name, PlacementSize size, Context context) {
		this.id = id;
		this.name = name;
		this.size = size;
		container = size == PlacementSize.Fullscreen ? null : new FrameLayout(context);
	}

	void reload() {
		// Refuses while paused, while a load is in flight, or while a loaded fullscreen ad is
		// still unshown, so an unshown fullscreen ad is never discarded.
		if (AATKit.activity == null || loading != null || (current instanceof FullscreenAd && !shown)) {
			AATKit.log("Not reloading " + name);
			return;
		}
		// Unity Ads has one listener in the process, so a used fullscreen ad goes before the next loads.
		if (container == null) replace(null, null);
		// A banner keeps its current ad on screen until the next one has loaded.
		pending = AATKit.rulesFor(size).iterator();
		loadNext();
	}

	private void loadNext() {
		while (pending.hasNext()) {
			AATKit.Rule rule = pending.next();
			if (!AATKit.isNetworkEnabled(rule.network)) continue;
			if (rule.network == AdNetwork.EMPTY) {
				replace(null, null);
				// An EMPTY rule ends the cycle with a cleared placement instead of trying later
				// rules.
				AATKit.delegate.aatkitShowingEmpty(id);
				return;
			}
			Ad ad = createAd(rule.network);
			if (ad == null) continue;
			AATKit.log("Loading " + rule.network + " for " + name);
			// loading is set and the listener attached before load, so a callback that arrives
			// during load already matches.
			loading = ad;
			loadingNetwork = rule.network;
			ad.setListener(this);
			ad.load(AATKit.activity, rule.key, size);
			return;
		}
		// Reached when every rule was skipped or failed, including when no rule exists for this
		// size.
		AATKit.delegate.aatkitNoAd(id);
	}

	private Ad createAd(AdNetwork network) {
		// Only these two pairs have adapters; any other, such as a PUBMATIC rule for Fullscreen,
		// is skipped.
		if (network == AdNetwork.PUBMATIC && container != null) return new PubMaticBanner();
		if (network == AdNetwork.UNITYADS && container == null) return new UnityFullscreen();
		return null;
	}

	private void replace(Ad ad, AdNetwork network) {
		if (current != null) current.unload();
		current = ad;
		currentNetwork = network;
		shown = false;
		if (container != null) {
			container.removeAllViews();
			if (ad != null) container.addView(((BannerAd) ad).getBannerView());
		}
	}

	@Override
	public void onAdLoaded(Ad ad) {
		if (ad != loading) return;
		loading = null;
		replace(ad, loadingNetwork);
		AATKit.delegate.aatkitHaveAd(id);
	}

	@Override
	public void onAdFailedToLoad(Ad ad, String error) {
		if (ad != loading) return;
		AATKit.log(loadingNetwork + " failed for " + name + ": " + error);
		loading = null;
		ad.unload();
		// The failed ad is unloaded before the next rule is tried.
		loadNext();
	}

	@Override
	public void onPauseForAd(Ad ad) {
		if (ad == current) AATKit.delegate.aatkitPauseForAd(id);
	}

	@Override
	public void onResumeAfterAd(Ad ad) {
		if (ad == current) AATKit.delegate.aatkitResumeAfterAd(id);
	}

	@Override
	public void onUserEarnedIncentive(Ad ad) {
		if (ad == current) AATKit.delegate.aatkitUserEarnedIncentive(id);
	}

	boolean show() {
		if (!(current instanceof FullscreenAd) || shown) return false;
		// Marked before showing, so a second call returns false even if this show failed, and
		// reload is allowed again afterwards.
		shown = true;
		return ((FullscreenAd) current).show();
	}

	void resume(Activity activity) {
		if (current != null) current.resume(activity);
	}

	void startAutoReload(int seconds) {
		// Removing any queued run first keeps one reload chain; the immediate post runs the first
		// reload at once.
		stopAutoReload();
		autoReloadSeconds = seconds;
		AATKit.handler.post(autoReload);
	}

	void stopAutoReload() {
		AATKit.handler.removeCallbacks(autoReload);
	}

	void unload() {
		stopAutoReload();
		if (loading != null) loading.unload();
		loading = null;
		replace(null, null);
	}

	@Override
	public String toString() {
		return name + " (" + size + "): " + (currentNetwork == null ? "no ad" : currentNetwork) + ", sub id " + subId;
	}
}
