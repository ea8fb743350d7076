/*
 * Exercises the Unity-facing plugin end to end: it calls the plugin's aatkit methods with
 * placement names and numeric sizes and reads back the messages the plugin sends to the game
 * object, captured from System.out. Robolectric's main looper is idled or advanced so loads and
 * timed reloads run, and its shadows supply the accelerometer, the alert dialog and the log. Every
 * test starts by pointing UnityPlayer at a fresh activity and ends with aatkitOnDestroy, which
 * leaves the library uninitialized.
 */
package com.taltator.unityplugin.aatkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taltator.addapptr.AATKit;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;

/**
 * Calls the plugin as Unity's scripts do, with the library and the adapters behind it; the events
 * reach the game object "Ads" through the UnityPlayer stand-in, which prints them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AATKitActivityTest {

	/**
	 * Numeric network code as the plugin takes it; the debug-screen test shows it switches off
	 * PUBMATIC.
	 */
	private static final int PUBMATIC = 22;
	private static final String BANNER_RULES = "Banner320x53 PUBMATIC 12345\nBanner768x90 PUBMATIC 12345";
	/**
	 * The key carries the game id and, after the colon, the zone, as
	 * unityAdsKeyGivesTheGameIdAndTheZone checks through the log.
	 */
	private static final String FULLSCREEN_RULES = "Fullscreen UNITYADS 1003843:rewardedVideoZone";

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;
	private Activity activity;
	private AATKitActivity plugin;

	@Before
	public void setUp() {
		stdout = System.out;
		// Autoflush makes each printed message reach the buffer at once.
		System.setOut(new PrintStream(out, true));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		plugin = AATKitActivity.instance();
	}

	@After
	public void tearDown() {
		plugin.aatkitOnDestroy();
		// Restores stdout so later output is no longer captured.
		System.setOut(stdout);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what is due and returns the events sent to the game since the last call. */
	private String events() {
		idle();
		String events = out.toString();
		out.reset();
		return events;
	}

	private int count(String events, String event) {
		// Limit -1 keeps trailing empty pieces, so pieces minus one counts the matches: "aXbX"
		// split on X gives a, b and "" for a count of 2, where the default split drops the last
		// piece and gives 1; the event is read as a regex.
		return events.split(event, -1).length - 1;
	}

	private View bannerWithAd(String rules) {
		plugin.aatkitInit("Ads");
		plugin.aatkitSetInitialRules(rules);
		// Size 0 is Banner320x53; as the first placement since init it gets id 0, which
		// getPlacementView uses below.
		plugin.aatkitCreatePlacement("banner", 0);
		plugin.aatkitReloadPlacement("banner");
		assertTrue(events().contains("Ads.OnHaveAd(\"banner\")"));
		return (View) AATKit.getPlacementView(0);
	}

	private void fullscreenWithAd() {
		plugin.aatkitInit("Ads");
		plugin.aatkitSetInitialRules(FULLSCREEN_RULES);
		// Size 3 is Fullscreen.
		assertEquals("640x940", plugin.aatkitCreatePlacement("video", 3));
		plugin.aatkitReloadPlacement("video");
		assertTrue(events().contains("Ads.OnHaveAd(\"video\")"));
	}

	private void shake() {
		SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// Values 25, 5 and 9.8 give a magnitude of about 27.3, above the 2g threshold of about
		// 19.6.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {25, 5, 9.8f}).build());
	}

	@Test
	public void initMakesTheLibraryReady() {
		// Before init, the plugin returns null instead of a size.
		assertNull(plugin.aatkitCreatePlacement("banner", 0));
		plugin.aatkitInit("Ads");
		assertTrue(AATKit.isInitialized());
		// At xhdpi, density 2, the 320x53 banner measures 640x106 pixels.
		assertEquals("640x106", plugin.aatkitCreatePlacement("banner", 0));
	}

	@Test
	public void debugScreenOnShakeShowsTestAccountPlacementsAndSwitchedOffNetworks() {
		SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// Adds an accelerometer so the library's registration finds a default sensor.
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		plugin.aatkitInitWithTestMode("Ads", 154);
		plugin.aatkitCreatePlacement("banner", 0);
		plugin.aatkitSetPlacementSubId("banner", 7);
		plugin.aatkitSetNetworkEnabled(PUBMATIC, false);
		shake();
		// Debug shake is not enabled yet, so the shake opens nothing.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		plugin.aatkitSetDebugShakeEnabled(true);
		shake();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		// The placement line comes from Placement.toString, and the set of switched-off networks
		// prints as a list of enum names.
		assertEquals("Version: " + AATKit.getVersion() + "\nTest account: 154\nbanner (Banner320x53): no ad, sub id 7"
				+ "\nNetworks off: [PUBMATIC]", text);

		dialog.dismiss();
		plugin.aatkitSetDebugShakeEnabled(false);
		shake();
		// The latest dialog is still the dismissed one, so no new dialog opened after shake was
		// disabled.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void debugLoggingLogsThePluginsCalls() {
		plugin.aatkitGetVersion();
		// Calls are logged under AATKitUnity, at DEBUG, only after aatkitSetDebugEnabled.
		assertFalse(ShadowLog.getLogsForTag("AATKitUnity").stream().anyMatch(item -> item.msg.equals("getVersion")));
		plugin.aatkitSetDebugEnabled();
		plugin.aatkitGetVersion();
		assertTrue(ShadowLog.getLogsForTag("AATKitUnity").stream().anyMatch(item -> item.type == Log.DEBUG && item.msg.equals("getVersion")));
	}

	@Test
	public void versionNamesThePluginAndTheLibrary() {
		// The library's version appears in parentheses after the plugin's own.
		assertEquals("2.1.22 (internal 1.0.0)", plugin.aatkitGetVersion());
	}

	@Test
	public void switchedOffNetworkIsSkipped() {
		plugin.aatkitInit("Ads");
		assertTrue(plugin.aatkitIsNetworkEnabled(PUBMATIC));
		assertFalse(plugin.aatkitIsNetworkEnabled(11));
		plugin.aatkitSetNetworkEnabled(PUBMATIC, false);
		assertFalse(plugin.aatkitIsNetworkEnabled(PUBMATIC));
		plugin.aatkitSetInitialRules(BANNER_RULES);
		plugin.aatkitCreatePlacement("banner", 0);
		plugin.aatkitReloadPlacement("banner");
		// The only PUBMATIC rules are skipped, so no adapter loads and NoAd arrives.
		assertEquals("UnitySendMessage Ads.OnNoAd(\"banner\")\n", events());
	}

	@Test
	public void initialRulesServeThePlacement() {
		View view = bannerWithAd(BANNER_RULES);
		assertEquals(1, ((ViewGroup) view).getChildCount());
	}

	@Test
	public void cachedRulesOutliveDestroy() {
		plugin.aatkitInit("Ads");
		plugin.aatkitEnableRulesCaching();
		plugin.aatkitSetInitialRules(BANNER_RULES);
		plugin.aatkitOnDestroy();
		assertFalse(AATKit.isInitialized());

		// Rules cached in preferences come back on this init, even though init turns the caching
		// flag off again.
		plugin.aatkitInit("Ads");
		plugin.aatkitCreatePlacement("banner", 0);
		plugin.aatkitReloadPlacement("banner");
		assertEquals("UnitySendMessage Ads.OnHaveAd(\"banner\")\n", events());
	}

	@Test
	public void createPlacementReturnsItsSizeInPixels() {
		plugin.aatkitInit("Ads");
		assertEquals("640x106", plugin.aatkitCreatePlacement("a", 0));
		// Each banner is its dp size doubled at xhdpi: 768x90 gives 1536x180 and 300x250 gives
		// 600x500.
		assertEquals("1536x180", plugin.aatkitCreatePlacement("b", 1));
		assertEquals("600x500", plugin.aatkitCreatePlacement("c", 2));
		assertEquals("640x940", plugin.aatkitCreatePlacement("d", 3));
		// Placement 3 is the fullscreen one, which has no view.
		assertNull(AATKit.getPlacementView(3));
	}

	@Test
	public void bannerAutoOnAPhoneIsAt320x53AtBottomCenter() {
		plugin.aatkitInit("Ads");
		// Size 10 lets the plugin pick the banner by screen; the default phone-sized screen gets
		// 320x53, reported as 640x106.
		assertEquals("640x106", plugin.aatkitCreatePlacement("auto", 10));
		View view = (View) AATKit.getPlacementView(0);
		// The plugin adds the banner to the activity's content view at bottom center.
		assertSame(activity.findViewById(android.R.id.content), view.getParent());
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
	}

	@Test
	@Config(qualifiers = "w600dp-h960dp-xhdpi")
	public void bannerAutoOnATabletIs768x90() {
		plugin.aatkitInit("Ads");
		// A 600dp-wide screen gets the 768x90 banner, which the second line of BANNER_RULES
		// serves.
		assertEquals("1536x180", plugin.aatkitCreatePlacement("auto", 10));
		plugin.aatkitSetInitialRules(BANNER_RULES);
		plugin.aatkitReloadPlacement("auto");
		assertEquals("UnitySendMessage Ads.OnHaveAd(\"auto\")\n", events());
	}

	@Test
	public void removedPlacementViewStopsAutoReloadUntilAddedAgain() {
		View view = bannerWithAd(BANNER_RULES);
		plugin.aatkitStartPlacementAutoReload("banner");
		// Removing the view stops auto reload, and pause plus resume do not restart it.
		plugin.aatkitRemovePlacementFromView("banner");
		assertNull(view.getParent());
		plugin.aatkitOnPause();
		plugin.aatkitOnResume();
		assertEquals("", events());
		// Adding the view back restarts auto reload, whose immediate run loads a new ad.
		plugin.aatkitAddPlacementToView("banner");
		assertSame(activity.findViewById(android.R.id.content), view.getParent());
		assertEquals("UnitySendMessage Ads.OnHaveAd(\"banner\")\n", events());
	}

	@Test
	public void reloadReportsNoAdWhenTheKeyIsNoNumber() {
		plugin.aatkitInit("Ads");
		// The rule parses, but the PubMatic adapter fails on a key that is no number, leaving no
		// further rule to try.
		plugin.aatkitSetInitialRules("Banner320x53 PUBMATIC zone");
		plugin.aatkitCreatePlacement("banner", 0);
		plugin.aatkitReloadPlacement("banner");
		assertEquals("UnitySendMessage Ads.OnNoAd(\"banner\")\n", events());
	}

	@Test
	public void reloadOfAnEmptyRuleEmptiesTheBanner() {
		View view = bannerWithAd(BANNER_RULES);
		plugin.aatkitSetInitialRules("Banner320x53 EMPTY");
		plugin.aatkitReloadPlacement("banner");
		assertEquals("UnitySendMessage Ads.OnShowingEmpty(\"banner\")\n", events());
		// The EMPTY rule cleared the container's views.
		assertEquals(0, ((ViewGroup) view).getChildCount());
	}

	@Test
	public void autoReloadRunsEveryThirtySecondsUntilStopped() {
		bannerWithAd(BANNER_RULES);
		plugin.aatkitStartPlacementAutoReload("banner");
		// Starting auto reload runs the first reload at once.
		assertEquals(1, count(events(), "OnHaveAd"));
		// No reload during the first 29 seconds; the 30-second default interval brings one at the
		// next second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals("", events());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, count(events(), "OnHaveAd"));
		plugin.aatkitStopPlacementAutoReload("banner");
		// After stopping, a full minute brings no reload.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("", events());
	}

	@Test
	public void autoReloadWithSecondsRunsAtThatInterval() {
		bannerWithAd(BANNER_RULES);
		plugin.aatkitStartPlacementAutoReloadWithSeconds("banner", 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// With a 5-second interval over 10 seconds, reloads run at 0, 5 and 10 seconds, three in
		// all.
		assertEquals(3, count(events(), "OnHaveAd"));
	}

	@Test
	public void alignmentAndPositionPlaceTheBanner() {
		View view = bannerWithAd(BANNER_RULES);
		plugin.aatkitSetPlacementAlignment("banner", 2);
		// Alignment 2 places the banner top right.
		assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
		plugin.aatkitSetPlacementPosition("banner", 10, 20);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		// Setting a position switches to top-left gravity with the given margins.
		assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
	}

	@Test
	public void shownFullscreenPausesRewardsAndResumesAfterTheAd() {
		fullscreenWithAd();
		assertTrue(plugin.aatkitShowPlacement("video"));
		// Showing reports the pause and the incentive once queued work runs.
		assertEquals("UnitySendMessage Ads.OnPauseForAd(\"video\")\nUnitySendMessage Ads.OnUserEarnedIncentive(\"video\")\n", events());
		plugin.aatkitOnPause();
		// Resuming the activity counts as the ad's dismissal and reports ResumeAfterAd.
		plugin.aatkitOnResume();
		assertEquals("UnitySendMessage Ads.OnResumeAfterAd(\"video\")\n", events());
		// An ad is shown once; a second show returns false.
		assertFalse(plugin.aatkitShowPlacement("video"));

		// Once shown, the placement may reload, and the new ad can be shown.
		plugin.aatkitReloadPlacement("video");
		assertEquals("UnitySendMessage Ads.OnHaveAd(\"video\")\n", events());
		assertTrue(plugin.aatkitShowPlacement("video"));
	}

	@Test
	public void unityAdsKeyGivesTheGameIdAndTheZone() {
		fullscreenWithAd();
		plugin.aatkitShowPlacement("video");
		// The key split gives game 1003843 to init and zone rewardedVideoZone to show.
		assertTrue(ShadowLog.getLogsForTag("UnityAds").stream().anyMatch(item -> item.msg.equals("init, game 1003843")));
		assertTrue(ShadowLog.getLogsForTag("UnityAds").stream().anyMatch(item -> item.msg.startsWith("show, zone rewardedVideoZone in ")));

		// Without a colon in the key, show gets a null zone.
		plugin.aatkitSetInitialRules("Fullscreen UNITYADS 1003843");
		plugin.aatkitReloadPlacement("video");
		// Lets the new ad load before it is shown.
		idle();
		plugin.aatkitShowPlacement("video");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityAds");
		assertTrue(logs.get(logs.size() - 1).msg.startsWith("show, zone null in "));
	}

	@Test
	public void promoIsShownOnlyWhileEnabled() {
		plugin.aatkitInit("Ads");
		plugin.aatkitSetInitialRules(FULLSCREEN_RULES);
		// Before the promo is enabled, preparing it loads nothing.
		plugin.aatkitPreparePromo();
		assertEquals("", events());
		plugin.aatkitEnablePromo();
		plugin.aatkitPreparePromo();
		// The promo's events carry an empty placement name.
		assertEquals("UnitySendMessage Ads.OnHaveAd(\"\")\n", events());
		plugin.aatkitDisablePromo();
		// A disabled promo is never shown, though its placement is kept.
		assertFalse(plugin.aatkitShowPromo());
		plugin.aatkitEnablePromo();
		// Enabling again reuses the placement, which disable unloaded, so it can load again.
		plugin.aatkitPreparePromo();
		idle();
		assertTrue(plugin.aatkitShowPromo());
	}

	@Test
	public void pausedActivityLoadsNothingAndResumeRestartsAutoReload() {
		bannerWithAd(BANNER_RULES);
		plugin.aatkitStartPlacementAutoReload("banner");
		events();
		// Pausing leaves no activity, so the manual reload and every timed one during the minute
		// are refused.
		plugin.aatkitOnPause();
		plugin.aatkitReloadPlacement("banner");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("", events());
		plugin.aatkitOnResume();
		// After resuming, exactly one new ad arrives.
		assertEquals("UnitySendMessage Ads.OnHaveAd(\"banner\")\n", events());
	}

	@Test
	public void destroyForgetsPlacementsAndStopsAutoReload() {
		bannerWithAd(BANNER_RULES);
		plugin.aatkitStartPlacementAutoReload("banner");
		events();
		// Destroy stops auto reload, so a minute passes with no events, and the uninitialized
		// plugin returns null for a new placement.
		plugin.aatkitOnDestroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("", events());
		assertFalse(AATKit.isInitialized());
		assertNull(plugin.aatkitCreatePlacement("banner", 0));
	}

	@Test
	public void pubMaticClickIsReportedOnceAVisit() {
		View banner = ((ViewGroup) bannerWithAd(BANNER_RULES)).getChildAt(0);
		banner.performClick();
		// The second click, while still paused for the ad, is not reported again.
		banner.performClick();
		assertEquals("UnitySendMessage Ads.OnPauseForAd(\"banner\")\n", events());
		// Resuming ends the visit, even without an earlier onPause, and reports ResumeAfterAd
		// once.
		plugin.aatkitOnResume();
		assertEquals("UnitySendMessage Ads.OnResumeAfterAd(\"banner\")\n", events());
		// After resuming, a click pauses again.
		banner.performClick();
		assertEquals("UnitySendMessage Ads.OnPauseForAd(\"banner\")\n", events());
	}
}
