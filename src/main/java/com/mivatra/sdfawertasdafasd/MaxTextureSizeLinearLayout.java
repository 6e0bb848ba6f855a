package com.mivatra.sdfawertasdafasd;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout, which registers the maximum texture size,
 * for the first drawing canvas, and sets willNotDraw to true.
 *
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

	public
	MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Drawing must stay enabled at first, or onDraw never runs and the limits are never read.
		setWillNotDraw(false);
	}

	public
	MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	@Override
	public
	void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only a hardware canvas reports the limits. On a software canvas the TextureLimits values
		// stay as they were.
		if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Later frames skip onDraw, so only the first canvas is measured.
		setWillNotDraw(true);
	}

}
