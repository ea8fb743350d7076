/*
 * Holds the library's shared state in statics and drives it from the host app. init reads cached
 * rule text, setInitialRules replaces the parsed rules, and each placement asks rulesFor its size
 * when it reloads. Placements live in a list whose index is their id, so ids count up from 0 and
 * restart after destroy clears the list. The delegate, the resumed activity and the main-thread
 * handler are package-visible so placements can report events, load against the activity and
 * schedule reloads. init must run first, because preferences, placement views and the debug screen
 * all use the stored application.
 */
package com.taltator.addapptr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * The ad library's entry point, all static and used on the main thread.
 */
public class AATKit {

	/**
	 * Each event carries the id that createPlacement returned for the placement concerned.
	 */
	public interface Delegate {
		void aatkitHaveAd(int placementId);
		void aatkitNoAd(int placementId);
		void aatkitObtainedAdRules(boolean success);
		void aatkitPauseForAd(int placementId);
		void aatkitResumeAfterAd(int placementId);
		void aatkitShowingEmpty(int placementId);
		void aatkitUnknownBundleId();
		void aatkitUserEarnedIncentive(int placementId);
	}

	/**
	 * One line of the rules: the network that serves a placement size, with its key.
	 */
	static class Rule {
		final PlacementSize size;
		final AdNetwork network;
		/**
		 * Empty string when the rule line had no third word.
		 */
		final String key;

		Rule(PlacementSize size, AdNetwork network, String key) {
			this.size = size;
			this.network = network;
			this.key = key;
		}
	}

	private static final String TAG = "AATKit";
	private static final String VERSION = "1.0.0";
	private static final String RULES = "rules";
	private static final int DEFAULT_RELOAD_SECONDS = 30;

	static Delegate delegate;
	static Activity activity;
	static Handler handler;
	private static Application application;
	private static boolean initialized;
	/**
	 * Index equals placement id; entries are only added, and destroy removes them all at once.
	 */
	private static final ArrayList<Placement> placements = new ArrayList<Placement>();
	private static final ArrayList<Rule> rules = new ArrayList<Rule>();
	/**
	 * Raw text of the last rules set, kept so that turning caching on later can store it.
	 */
	private static String rulesText;
	private static boolean ruleCaching;
	/**
	 * An empty set means every network is enabled; switching one off adds it here.
	 */
	private static final EnumSet<AdNetwork> disabledNetworks = EnumSet.noneOf(AdNetwork.class);
	private static Placement promo;
	private static boolean promoEnabled;
	private static Integer testAccount;
	private static AlertDialog debugScreen;

	private static final SensorEventListener shakeListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0], y = event.values[1], z = event.values[2];
			// Fires when the acceleration magnitude exceeds 2g, about 19.6 m/s²; for the values
			// 25, 5 and 9.8 the magnitude is about 27.3, so the screen opens.
			if (Math.sqrt(x * x + y * y + z * z) > 2 * SensorManager.GRAVITY_EARTH) showDebugScreen();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public static void init(Application application, Delegate delegate) {
		AATKit.application = application;
		AATKit.delegate = delegate;
		handler = new Handler(Looper.getMainLooper());
		// Test mode, switched-off networks and the caching flag reset on every init, but rules
		// cached by an earlier run are still read back below.
		disabledNetworks.clear();
		testAccount = null;
		ruleCaching = false;
		// A missing stored value leaves no rules, so placements report no ad until rules are set.
		setRules(preferences().getString(RULES, null));
		initialized = true;
		log("Initialized, version " + VERSION);
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void destroy() {
		disableDebugScreen();
		// Unloading also stops each placement's auto reload, so no queued reload runs after
		// destroy; the rules and the application are kept.
		for (Placement placement : placements) placement.unload();
		placements.clear();
		promo = null;
		promoEnabled = false;
		delegate = null;
		activity = null;
		initialized = false;
		log("Destroyed");
	}

	/**
	 * Resuming each placement lets an ad that paused the app report that it was dismissed.
	 */
	public static void onActivityResume(Activity activity) {
		AATKit.activity = activity;
		for (Placement placement : placements) placement.resume(activity);
	}

	public static void onActivityPause(Activity activity) {
		// Without an activity, reloads are refused and the debug screen stays closed.
		AATKit.activity = null;
	}

	public static String getVersion() {
		return VERSION;
	}

	public static void enableTestMode(int testId) {
		testAccount = testId;
	}

	// Rules

	public static void setInitialRules(String text) {
		setRules(text);
		// The text is stored only while caching is on; a later setRuleCachingEnabled(true) stores
		// it then.
		if (ruleCaching) preferences().edit().putString(RULES, text).apply();
	}

	public static void setRuleCachingEnabled(boolean enabled) {
		ruleCaching = enabled;
		if (!enabled) {
			// With the stored text removed, the next init starts with no rules.
			preferences().edit().remove(RULES).apply();
		} else if (rulesText != null) {
			preferences().edit().putString(RULES, rulesText).apply();
		}
	}

	/**
	 * Parses "size network [key]" lines; a line that doesn't parse is skipped.
	 */
	private static void setRules(String text) {
		rulesText = text;
		rules.clear();
		if (text == null) return;
		for (String line : text.split("\n")) {
			String[] parts = line.trim().split("\\s+");
			// A blank line trims and splits to one empty word and is skipped without a log entry.
			if (parts[0].isEmpty()) continue;
			try {
				if (parts.length > 3) throw new IllegalArgumentException();
				// A line without a network word throws ArrayIndexOutOfBoundsException on parts[1],
				// and an unknown name throws IllegalArgumentException from valueOf, which matches
				// constant names exactly; "Banner320x53 PUBMATIC" alone parses with key "".
				rules.add(new Rule(PlacementSize.valueOf(parts[0]), AdNetwork.valueOf(parts[1]), parts.length > 2 ? parts[2] : ""));
			} catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
				log("Skipping rule: " + line);
			}
		}
	}

	/**
	 * Returns a fresh list holding the rules for one size, in the order they were given, which is
	 * the order a placement tries them.
	 */
	static ArrayList<Rule> rulesFor(PlacementSize size) {
		ArrayList<Rule> result = new ArrayList<Rule>();
		for (Rule rule : rules) {
			if (rule.size == size) result.add(rule);
		}
		return result;
	}

	public static boolean isNetworkEnabled(AdNetwork network) {
		return !disabledNetworks.contains(network);
	}

	public static void setNetworkEnabled(AdNetwork network, boolean enabled) {
		if (enabled) {
			disabledNetworks.remove(network);
		} else {
			disabledNetworks.add(network);
		}
	}

	// Placements

	public static int createPlacement(String name, PlacementSize size) {
		// The id is the list size before adding, so the first placement after init or destroy gets
		// 0.
		Placement placement = new Placement(placements.size(), name, size, application);
		placements.add(placement);
		log("Created placement " + placement);
		return placement.id;
	}

	public static View getPlacementView(int placementId) {
		// Null for a Fullscreen placement, which has no container; an unknown id throws
		// IndexOutOfBoundsException.
		return placements.get(placementId).container;
	}

	public static void reloadPlacement(int placementId) {
		placements.get(placementId).reload();
	}

	public static void startPlacementAutoReload(int placementId) {
		startPlacementAutoReload(placementId, DEFAULT_RELOAD_SECONDS);
	}

	public static void startPlacementAutoReload(int placementId, int seconds) {
		placements.get(placementId).startAutoReload(seconds);
	}

	public static void stopPlacementAutoReload(int placementId) {
		placements.get(placementId).stopAutoReload();
	}

	public static void setPlacementSubID(int placementId, int subId) {
		placements.get(placementId).subId = subId;
	}

	public static boolean showPlacement(int placementId) {
		return placements.get(placementId).show();
	}

	// Promo: a fullscreen placement of the library's own

	public static void enablePromo() {
		promoEnabled = true;
		// Created only once and added to the normal list, so the promo gets an id and appears on
		// the debug screen; disablePromo keeps it for reuse.
		if (promo == null) promo = placements.get(createPlacement("Promo", PlacementSize.Fullscreen));
	}

	public static void disablePromo() {
		promoEnabled = false;
		if (promo != null) promo.unload();
	}

	public static void preparePromo() {
		// Does nothing while the promo is off.
		if (promoEnabled) promo.reload();
	}

	public static boolean showPromo() {
		// Short-circuits, so a disabled promo is never asked to show.
		return promoEnabled && promo.show();
	}

	// Debug screen, opened by shaking the device

	public static void enableDebugScreen() {
		SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
		// Shake events arrive only between this registration and disableDebugScreen.
		sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	public static void disableDebugScreen() {
		((SensorManager) application.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(shakeListener);
	}

	private static void showDebugScreen() {
		// Returns early when no activity is resumed or a dialog is still open, so a burst of shake
		// events opens only one dialog.
		if (activity == null || (debugScreen != null && debugScreen.isShowing())) return;
		StringBuilder text = new StringBuilder("Version: " + VERSION + "\nTest account: " + (testAccount == null ? "none" : testAccount));
		for (Placement placement : placements) text.append("\n").append(placement);
		text.append("\nNetworks off: ").append(disabledNetworks);
		debugScreen = new AlertDialog.Builder(activity).setTitle("AATKit").setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	private static SharedPreferences preferences() {
		// Cached rules live in a private preferences file named after TAG.
		return application.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	static void log(String message) {
		// Messages appear only when the tag is loggable at VERBOSE, which the tests switch on
		// through ShadowLog.
		if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, message);
	}
}
