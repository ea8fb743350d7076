// Stand-in for the Unity engine's player class, so the plugin runs without Unity: it holds the
// game's current activity and prints each message that would reach a game object's script.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + "(\"" + message + "\")");
	}
}
