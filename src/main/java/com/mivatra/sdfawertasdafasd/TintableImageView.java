/*
 * An ImageView that tints its drawable with a ColorStateList read from styleable index 0, applied
 * as a color filter using tintMode. The filter color is looked up for the current drawable state
 * at construction and again in drawableStateChanged whenever the tint is stateful. setTint
 * replaces both the tint and the mode at runtime, and a null tint clears the filter.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    /**
     * With SRC_IN, the drawable keeps its alpha but its colors are replaced by the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    private void applyTint() {
        if (tint != null) {
            // If no state in the list matches the current drawable state, the fallback 0 is used,
            // which is a fully transparent color.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {

                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, StyleableAttrs.Styleable.TintableImageView, defStyleAttr, 0);

                // A nonzero resource id is resolved through AppCompatResources so that
                // color-selector resources load; otherwise the attribute is read directly as a
                // color.
                int resource_id = a.getResourceId(0, 0);
                if (resource_id != 0) {
                    tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resource_id);
                } else {
                    tint = a.getColorStateList(0);
                }

                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException unused) {
        }
    }

    public final void setTint(ColorStateList color, PorterDuff.Mode mode) {
        tint = color;
        tintMode = mode;
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            // invalidate makes the new filter visible at once.
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A tint that is not stateful gives the same color in every state, so it does not need to
        // be applied again.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }
}
