package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine (not rebuilt here): what the SDK sends to the game is logged
 * under the tag "UnityPlayer".
 */
public class UnityPlayer {
	public static void UnitySendMessage(String obj, String method, String msg) {
		Log.i("UnityPlayer", obj + "." + method + "(" + msg + ")");
	}
}
