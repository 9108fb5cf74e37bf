/*
 * Looks up Android resource ids by name in one of three ways: reflection on the app's generated R
 * inner classes, Resources.getIdentifier, or reflection on the platform's android.R.layout. Each
 * way returns 0 and prints the stack trace when the lookup fails.
 */
package net.lanralor.sdk.util;

import android.R;
import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

public class CommonUtil {

	public static int getIdByReflection(Context context, String strDir, String strId) {
		int id = 0;
		try {
			String packageName = context.getPackageName();
			Class rClass = Class.forName(packageName + ".R$" + strDir);
			Field field = rClass.getField(strId);
			id = field.getInt(strId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	
	public static int getLayoutIdByIdentifier(Context context, String strDir, String name) {
		int id = 0;
		try {
			Resources res = context.getResources();
			id = res.getIdentifier(name, strDir, context.getPackageName()); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	
	public static int getLayoutIdByReflection(Context context, String fieldName) {
		int id = 0;
		try {
			// This reads android.R.layout, which holds the platform's layouts rather than the
			// app's own. The instance passed to getInt is ignored because the field is static.
			Field field = R.layout.class.getField(fieldName);
			id = field.getInt(new R.layout());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return id;
	}

}
