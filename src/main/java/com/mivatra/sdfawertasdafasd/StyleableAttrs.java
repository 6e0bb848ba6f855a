/*
 * Re-exports three generated R.styleable arrays as constants of the nested Styleable class, so
 * views read them from one place.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * The custom views' attribute arrays, read by index: each is the array of the declare-styleable of
 * the same name in res/values/views.xml.
 */
public final class StyleableAttrs {

	public static final class Styleable {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
		public static final int[] TintableImageView = R.styleable.TintableImageView;
	}

}
