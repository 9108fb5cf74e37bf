/*
 * Stores an int in the app's default preferences, written synchronously through commit.
 */
package net.lanralor.sdk.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class SPUtil {

	/**
	 * 保存到应用默认的SharedPreferences
	 */
	public static void set(Context context, String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
	}
}
