/*
 * Each reader builds a one-attribute TypedArray from the context's theme, reads index 0 with a
 * fallback and recycles the array. getThemedContext supplies the theme-wrapped context that the
 * colour readers expect.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Colours the screens take from the theme their toolbar uses.
 */
public class ThemeUtils {

	/**
	 * The resource a theme attribute points to, 0 when the theme does not set it.
	 */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getPrimaryTextColor(Context themed) {
		return getAttributeColor(themed, android.R.attr.textColorPrimary);
	}

	/**
	 * The primary colour faded by the theme's disabled alpha, for controls that are off.
	 */
	public static int getSecondaryTextColor(Context themed, int primary) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		// Falls back to 0.5 when the theme has no disabledAlpha; a primary of alpha 255 then
		// becomes Math.round(127.5) = 128.
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return Color.argb(Math.round(Color.alpha(primary) * alpha), Color.red(primary),
				Color.green(primary), Color.blue(primary));
	}

	public static int getAttributeColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// Black is returned when the theme does not set the attribute.
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}
}
