package com.taltator.addapptr.ad;

/**
 * Gets no container; shown at most once per load.
 */
public abstract class FullscreenAd extends Ad {

	/**
	 * Returns whether the ad could be shown.
	 */
	public abstract boolean show();
}
