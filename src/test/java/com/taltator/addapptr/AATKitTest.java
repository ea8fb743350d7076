/*
 * Drives the library directly under Robolectric and records the delegate's callbacks as text lines
 * such as "HaveAd 0". Each test sets rules, creates placements and reloads them, then reads the
 * recorded lines after the main looper's queued work has run, which lets loads finish.
 */
package com.taltator.addapptr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.moceanmobile.mast.MASTAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The rules and the placements' loading, straight through the library.
 */
@RunWith(RobolectricTestRunner.class)
public class AATKitTest {

	private final StringBuilder events = new StringBuilder();
	private Activity activity;

	private final AATKit.Delegate delegate = new AATKit.Delegate() {
		public void aatkitHaveAd(int placementId) { events.append("HaveAd ").append(placementId).append('\n'); }
		public void aatkitNoAd(int placementId) { events.append("NoAd ").append(placementId).append('\n'); }
		public void aatkitObtainedAdRules(boolean success) {}
		public void aatkitPauseForAd(int placementId) { events.append("Pause ").append(placementId).append('\n'); }
		public void aatkitResumeAfterAd(int placementId) { events.append("Resume ").append(placementId).append('\n'); }
		public void aatkitShowingEmpty(int placementId) { events.append("Empty ").append(placementId).append('\n'); }
		public void aatkitUnknownBundleId() {}
		public void aatkitUserEarnedIncentive(int placementId) { events.append("Incentive ").append(placementId).append('\n'); }
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The library keeps its state in statics, so every test starts with init and a resumed
		// activity, which reload needs.
		AATKit.init(activity.getApplication(), delegate);
		AATKit.onActivityResume(activity);
	}

	@After
	public void tearDown() {
		// Destroy empties the placement list, so the next test's ids start at 0 again.
		AATKit.destroy();
	}

	private String events() {
		// Runs queued main-thread work first, so loads and their callbacks finish before the lines
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		String result = events.toString();
		events.setLength(0);
		return result;
	}

	@Test
	public void rulesAreTriedInOrderSkippingBadLinesAndNetworksWithoutAnAdapter() {
		ShadowLog.setLoggable("AATKit", Log.VERBOSE);
		// The first PUBMATIC line parses but its key is no number, so its load fails; ADMOB and
		// UNITYADS have no banner adapter; the last line, padded with spaces, serves the ad.
		AATKit.setInitialRules("Banner320x53 PUBMATIC zone\n\nBanner320x53\nBanner320x53 NOPE 1\nBanner320x53 PUBMATIC 1 2\n"
				+ "Banner320x53 ADMOB 1\nBanner320x53 UNITYADS 1\nFullscreen EMPTY\n  Banner320x53   PUBMATIC   12345  ");
		int id = AATKit.createPlacement("banner", PlacementSize.Banner320x53);
		AATKit.reloadPlacement(id);
		assertEquals("HaveAd 0\n", events());
		// The PubMatic banner sits in the container as a MASTAdView.
		assertTrue(((ViewGroup) AATKit.getPlacementView(id)).getChildAt(0) instanceof MASTAdView);
		// Three lines are logged as skipped: the one without a network, the unknown NOPE and the
		// one with four words; the blank line is skipped silently.
		assertEquals(3, ShadowLog.getLogsForTag("AATKit").stream().filter(item -> item.msg.startsWith("Skipping rule")).count());
	}

	@Test
	public void rulesForAnotherSizeOrASwitchedOffNetworkGiveNoAd() {
		AATKit.setInitialRules("Banner768x90 PUBMATIC 12345\nFullscreen PUBMATIC 12345\nBanner320x53 EMPTY");
		// With EMPTY off, the banner's only matching rule is skipped, and the video's only rule
		// names a network with no fullscreen adapter, so both report NoAd.
		AATKit.setNetworkEnabled(AdNetwork.EMPTY, false);
		AATKit.reloadPlacement(AATKit.createPlacement("banner", PlacementSize.Banner320x53));
		AATKit.reloadPlacement(AATKit.createPlacement("video", PlacementSize.Fullscreen));
		assertEquals("NoAd 0\nNoAd 1\n", events());
	}

	@Test
	public void reloadWhileLoadingOrOfAnUnshownFullscreenAdChangesNothing() {
		AATKit.setInitialRules("Banner320x53 PUBMATIC 12345\nFullscreen UNITYADS 1003843");
		int banner = AATKit.createPlacement("banner", PlacementSize.Banner320x53);
		int video = AATKit.createPlacement("video", PlacementSize.Fullscreen);
		AATKit.reloadPlacement(banner);
		AATKit.reloadPlacement(video);
		// Had the second banner reload run, it would report Empty; it is refused because the first
		// load is still in flight.
		AATKit.setInitialRules("Banner320x53 EMPTY\nFullscreen EMPTY");
		AATKit.reloadPlacement(banner);
		assertEquals("HaveAd 0\nHaveAd 1\n", events());
		// Refused because the loaded video ad has not been shown yet.
		AATKit.reloadPlacement(video);
		assertEquals("", events());
		// Only a fullscreen placement can be shown.
		assertEquals(false, AATKit.showPlacement(banner));
	}

	@Test
	public void replacedBannerIsUnloadedAndItsClicksAreDropped() {
		AATKit.setInitialRules("Banner320x53 PUBMATIC 12345");
		int id = AATKit.createPlacement("banner", PlacementSize.Banner320x53);
		ViewGroup container = (ViewGroup) AATKit.getPlacementView(id);
		AATKit.reloadPlacement(id);
		events();
		MASTAdView old = (MASTAdView) container.getChildAt(0);
		// The new banner replaces the old view instead of being added beside it.
		AATKit.reloadPlacement(id);
		assertEquals("HaveAd 0\n", events());
		assertEquals(1, container.getChildCount());
		// The old banner is no longer current, so its click produces no pause event.
		old.performClick();
		assertEquals("", events());
	}

	@Test
	public void resumeWithoutAPauseReportsNothing() {
		AATKit.setInitialRules("Banner320x53 PUBMATIC 12345");
		int id = AATKit.createPlacement("banner", PlacementSize.Banner320x53);
		AATKit.reloadPlacement(id);
		events();
		// Nothing paused the app for an ad, so resuming reports no ResumeAfterAd.
		AATKit.onActivityPause(activity);
		AATKit.onActivityResume(activity);
		assertEquals("", events());
	}

	@Test
	public void turningCachingOffForgetsTheCachedRules() {
		AATKit.setRuleCachingEnabled(true);
		AATKit.setInitialRules("Banner320x53 PUBMATIC 12345");
		// Turning caching off removes the stored text, so the next init finds no rules.
		AATKit.setRuleCachingEnabled(false);
		AATKit.destroy();
		AATKit.init(activity.getApplication(), delegate);
		AATKit.onActivityResume(activity);
		AATKit.reloadPlacement(AATKit.createPlacement("banner", PlacementSize.Banner320x53));
		assertEquals("NoAd 0\n", events());
	}
}
