/*
 * ImageView that sizes itself so its drawable keeps its intrinsic aspect ratio. The constructor
 * reads the XML attributes once into final fields. onMeasure takes the space the parent offers
 * minus padding and may cap it by a scaled size of an ancestor with a given id. It then rewrites
 * the width spec, the height spec or both as EXACTLY before handing off to ImageView.onMeasure.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final double _widthRatio;
	private final double _heightRatio;
	private final boolean _adjustWidth;
	private final boolean _adjustHeight;
	private final int _referenceViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read by their index in the StyleableAttrs.Styleable.AspectRatioImageView
		// array, so these indexes must follow that array's order.
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.Styleable.AspectRatioImageView, defStyle, 0);
		int flags = a.getInt(0, 0);
		// Bit 0x01 turns on width adjustment and bit 0x02 turns on height adjustment, so a value
		// of 3 turns on both.
		_adjustWidth = (flags & 0x01) == 0x01;
		_adjustHeight = (flags & 0x02) == 0x02;
		// -1 means no reference view, which turns off the ancestor cap in onMeasure.
		_referenceViewId = a.getResourceId(2, -1);
		_widthRatio = a.getFloat(3, 1.0f);
		_heightRatio = a.getFloat(1, 1.0f);

		// recycle must come after every read, because the TypedArray can't be used once it is
		// recycled.
		a.recycle();
	}

	@Override
	protected void onMeasure(int originalWidthMeasureSpec, int originalHeightMeasureSpec) {
		MeasureSpec.getMode(originalWidthMeasureSpec);
		MeasureSpec.getMode(originalHeightMeasureSpec);
		MeasureSpec.getSize(originalWidthMeasureSpec);
		MeasureSpec.getSize(originalHeightMeasureSpec);
		double availableWidth = 0;
		double availableHeight = 0;

		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();
		availableWidth = MeasureSpec.getSize(originalWidthMeasureSpec) - paddingX;
		availableHeight = MeasureSpec.getSize(originalHeightMeasureSpec) - paddingY;

		// The cap applies only when a reference id is set and at least one ratio differs from 1.0.
		// With both ratios at 1.0 the ancestor is ignored.
		if (_referenceViewId != -1 && (_widthRatio != 1.0 || _heightRatio != 1.0)) {
			View reference = null;
			View p = (View) getParent();
			// Only ancestors are searched, so the reference view must contain this view and can't
			// be a sibling.
			while (p != null) {
				if (p.getId() == _referenceViewId) {
					reference = p;
					break;
				}
				p = (View) p.getParent();
			}
			if (reference != null) {
				ViewGroup.LayoutParams rlayoutParams = reference.getLayoutParams();
				if (rlayoutParams != null) {
					// width
					double referenceWidth;
					// A fixed positive layout width is used first, because MATCH_PARENT and
					// WRAP_CONTENT are negative. For example, a width of 600 with ratio 0.5 and
					// padding 20 gives 280.
					if (rlayoutParams.width > 0) {
						referenceWidth = rlayoutParams.width * _widthRatio - paddingX;
					} else {
						referenceWidth = reference.getMeasuredWidth() * _widthRatio - paddingX;
					}
					// height
					double referenceHeight;
					if (rlayoutParams.height > 0) {
						referenceHeight = rlayoutParams.height * _heightRatio - paddingY;
					} else {
						referenceHeight = reference.getMeasuredHeight() * _heightRatio - paddingY;
					}
					// apply the minimum of the current and the ratioed-reference
					if (referenceHeight > 0 && availableHeight > referenceHeight) {
						availableHeight = referenceHeight;
					}
					// A reference size of zero or less leaves the offered space unchanged.
					if (referenceWidth > 0 && availableWidth > referenceWidth) {
						availableWidth = referenceWidth;
					}
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (_adjustWidth && _adjustHeight) {
				double originalWidth = d.getIntrinsicWidth();
				double originalHeight = d.getIntrinsicHeight();
				if (originalWidth > 0 && originalHeight > 0) {
					// Example: 300x400 available and a 100x50 drawable give ratios 3 and 8. The
					// smaller ratio, 3, gives 300x150 plus padding.
					double widthRatio = Math.abs(availableWidth / originalWidth);
					double heightRatio = Math.abs(availableHeight / originalHeight);
					// scale both sides by the smaller ratio so the image fits
					double ratio = Math.min(widthRatio, heightRatio);
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					int widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(originalWidth * ratio + 0.5) + paddingX, MeasureSpec.EXACTLY);
					int heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(ratio * originalHeight + 0.5) + paddingY, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// can't do much
					super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
				}
			} else if (_adjustWidth) {
				double originalWidth = d.getIntrinsicWidth();
				if (originalWidth > 0) {
					// With only the width flag set, the offered width is kept and the height
					// follows from it. For example, an available width of 200 and a 100x50
					// drawable give a height of 100 plus vertical padding.
					int heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(availableWidth * d.getIntrinsicHeight() / originalWidth + 0.5) + paddingY, MeasureSpec.EXACTLY);
					super.onMeasure(originalWidthMeasureSpec, heightMeasureSpec);
				} else {
					// can't do much
					super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
				}
			} else if (_adjustHeight) {
				double originalHeight = d.getIntrinsicHeight();
				if (originalHeight > 0) {
					// This mirrors the width-only case: the offered height is kept and the width
					// is derived from the drawable's proportions.
					int widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(d.getIntrinsicWidth() * availableHeight / originalHeight + 0.5) + paddingX, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, originalHeightMeasureSpec);
				} else {
					// can't do much
					super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
				}
			} else {
				// can't do much
				super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
			}
		} else {
			// can't do much
			super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
		}
	}
}
