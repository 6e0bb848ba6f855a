/*
 * A LinearLayout whose constructor reads an integer from styleable index 0 into duration (falling
 * back to 300) and loads the fade animation resource. It also declares a saved-state type that
 * carries one int through a Parcel, and an animation listener that hides the view once an
 * animation ends.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 is the only attribute read from this styleable array; the array must be recycled
		// after reading, which the next lines do.
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.Styleable.SlidingPanel, 0, 0);
		duration = a.getInt(0, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * The Parcel constructor reads the superclass state first and then value, matching the order
	 * in writeToParcel; the two must change together or value would be read from the wrong
	 * position.
	 */
	static class SavedState extends BaseSavedState {
		
		int value;
		
        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }
        
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator()
        {
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
 
    }
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so the panel also gives up its layout space once the
			// animation finishes.
			setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		
	};
	
	
}
