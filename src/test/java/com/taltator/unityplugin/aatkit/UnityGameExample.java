package com.taltator.unityplugin.aatkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Does a Unity game's part, with Robolectric as the Android host: starts an activity and calls the
 * plugin as a game's script does, printing what each call returns; the events reach the game
 * object through the UnityPlayer stand-in, which prints them. Not a test: its name keeps it out of
 * the test run. Run it with: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class UnityGameExample {

	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before the first plugin call, as a Unity game's player would have it.
		UnityPlayer.currentActivity = activity;
		AATKitActivity aatkit = AATKitActivity.instance();
		aatkit.aatkitSetDebugEnabled();
		aatkit.aatkitInitWithTestMode("AATKitGameObject", 154);
		aatkit.aatkitSetInitialRules("Banner320x53 PUBMATIC 12345\nBanner768x90 PUBMATIC 12345\nFullscreen UNITYADS 1003843:rewardedVideoZone");
		System.out.println("aatkitCreatePlacement(\"banner\", BannerAuto) = " + aatkit.aatkitCreatePlacement("banner", 10));
		System.out.println("aatkitCreatePlacement(\"video\", Fullscreen) = " + aatkit.aatkitCreatePlacement("video", 3));
		System.out.println("aatkitGetVersion() = " + aatkit.aatkitGetVersion());
		aatkit.aatkitStartPlacementAutoReload("banner");
		aatkit.aatkitReloadPlacement("video");
		// Robolectric runs posted work only when the main looper is idled, so this delivers the
		// stubs' queued fetch and ad-receive callbacks before the show call.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("aatkitShowPlacement(\"video\") = " + aatkit.aatkitShowPlacement("video"));
		aatkit.aatkitOnPause();
		aatkit.aatkitOnResume();
		// Lets anything posted during the show, pause and resume run before the destroy.
		shadowOf(Looper.getMainLooper()).idle();
		aatkit.aatkitOnDestroy();
	}
}
