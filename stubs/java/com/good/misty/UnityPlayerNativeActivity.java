package com.good.misty;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's game activity (not rebuilt here): a plain Activity.
 */
public class UnityPlayerNativeActivity extends Activity {
}
