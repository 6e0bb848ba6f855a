/*
 * The two calls go together: getAppNameResId reads the label resource id from the application
 * info, and getAppName resolves an id to its text.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.Context;

/**
 * The app's name, which the share text names when no track title is at hand.
 */
public class ColorUtils {

	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int resId) {
		return context.getString(resId);
	}
}
