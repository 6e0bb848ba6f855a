/*
 * Tests the app's custom views and helpers directly against a plain Robolectric activity:
 * aspect-ratio sizing, tint color filters, the texture-limit probe, the sliding panel's fade,
 * nested scrolling in the web view, and the interstitial helper's deferred action and broadcast
 * receiver. Views are built from Robolectric.buildAttributeSet, so custom attributes are given as
 * strings. Some tests read or write static state (TextureLimits,
 * InterstitialHelperBase.awaitingItem and pendingItem), which stays set for the rest of the
 * process.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * JUnit builds a new instance for each test, so every test gets a freshly set-up activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void aspectRatioImageViewFitsDrawableIntoRatiosOfReference() {
		FrameLayout reference = new FrameLayout(activity);
		// The id matches the referenceView attribute below, which is how the view finds its
		// reference.
		reference.setId(android.R.id.content);
		// The reference is never measured, so its 400x400 size comes from these layout params.
		reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.2")
				.addAttribute(R.attr.referenceView, "@android:id/content")
				.build());
		reference.addView(view);
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(200);
		d.setIntrinsicHeight(100);
		view.setImageDrawable(d);

		// 300x300 capped at 400*0.5 x 400*0.2 = 200x80: the 200x100 drawable scales by 0.8
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		// The width ends at 160, under its 200 cap, because the 80 px height limit is the one that
		// sets the scale.
		assertEquals(160, view.getMeasuredWidth());
		assertEquals(80, view.getMeasuredHeight());
	}

	@Test
	public void tintableImageViewTintsWithColourAndFollowsStateList() {
		TintableImageView plain = new TintableImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tint, "#ff0000").build());
		// PorterDuffColorFilter equality compares color and mode, so a plain color must give a red
		// SRC_IN filter.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

		TintableImageView stateful = new TintableImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tint, "@android:color/primary_text_dark").build());
		// The enabled color and the color for the empty state are taken from the same state list
		// the view was given.
		int enabled = activity.getResources().getColorStateList(android.R.color.primary_text_dark, null)
				.getColorForState(new int[] { android.R.attr.state_enabled }, 0);
		int disabled = activity.getResources().getColorStateList(android.R.color.primary_text_dark, null)
				.getColorForState(new int[0], 0);
		// The state is refreshed so the filter reflects the enabled state before the first check.
		stateful.refreshDrawableState();
		assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
		// Disabling the view changes its drawable state, and the filter must switch to the
		// disabled color.
		stateful.setEnabled(false);
		assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
	}

	@Test
	public void maxTextureSizeLayoutReadsFirstHardwareCanvasOnly() {
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, Robolectric.buildAttributeSet().build());
		// Drawing must be on at first, so onDraw gets the chance to probe the canvas.
		assertFalse(layout.willNotDraw());
		// This canvas reports hardware acceleration and fixed limits, the values the probe must
		// copy into TextureLimits.
		layout.onDraw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
		// After the first hardware read the layout turns drawing off, so later frames skip the
		// probe.
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void slidingPanelIsGoneAfterItsFade() {
		SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.duration, "500").build());
		FrameLayout parent = new FrameLayout(activity);
		parent.addView(panel, new FrameLayout.LayoutParams(100, 100));
		activity.setContentView(parent);
		// Idling lets the new content attach and lay out before the animation starts.
		ShadowLooper.idleMainLooper();

		Animation fade = AnimationUtils.loadAnimation(activity, R.anim.fade);
		// The panel's own listener is attached, so the animation's end is what hides it.
		fade.setAnimationListener(panel.animationListener);
		panel.startAnimation(fade);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Advancing the clock by the fade's duration ends the animation and runs the listener.
		ShadowLooper.idleMainLooper(fade.getDuration(), TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void nestedScrollWebViewHandsUnconsumedScrollToParent() {
		NestedScrollView parent = new NestedScrollView(activity);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		NestedScrollWebView web = new NestedScrollWebView(activity, Robolectric.buildAttributeSet().build());
		content.addView(web, new LinearLayout.LayoutParams(100, 100));
		// 100 + 1000 px of content inside a 300 px parent leaves the parent room to scroll.
		content.addView(new View(activity), new LinearLayout.LayoutParams(100, 1000));
		parent.addView(content);
		activity.setContentView(parent, new ViewGroup.LayoutParams(100, 300));
		ShadowLooper.idleMainLooper();
		// Starting 50 px down gives the parent room to scroll back up.
		parent.scrollTo(0, 50);
		assertTrue(web.isNestedScrollingEnabled());

		// pulling down 30 px at the page's top: the web view consumes nothing, the parent scrolls back
		long t = SystemClock.uptimeMillis();
		web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		assertTrue(web.hasNestedScrollingParent());
		web.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 40, 0));
		// 50 - 30 = 20: the parent takes the whole 30 px pull that the web view leaves unconsumed.
		assertEquals(20, parent.getScrollY());
		web.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 40, 0));
		// Lifting the finger ends the nested scroll, so the parent link is dropped.
		assertFalse(web.hasNestedScrollingParent());
	}

	@Test
	public void interstitialRunsPendingActionOnceAfterShown() {
		final int[] runs = new int[1];
		// Every check is stubbed to pass and the state is ON_FAILED_OR_SHOWN, so tryShow goes
		// ahead and keeps the action pending.
		InterstitialHelperBase helper = new InterstitialHelperBase() {
			@Override protected boolean canShow(Activity a) { return true; }
			@Override protected int getState() { return InterstitialState.ON_FAILED_OR_SHOWN; }
			@Override protected boolean isLoaded() { return true; }
			@Override protected boolean isReady(Activity a) { return true; }
			@Override protected void load() { }
		};
		assertTrue(helper.tryShow(activity, () -> runs[0]++));
		// The action has not run yet; it waits for the dismissal.
		assertEquals(0, runs[0]);
		helper.dismissIfShown();
		helper.dismissIfShown();
		// Two dismissals run it only once.
		assertEquals(1, runs[0]);
	}

	@Test
	public void interstitialReceiverKeepsItemOfFirstPauseWhileAwaiting() {
		// Registered statically on the activity, so it receives the broadcasts the activity sends
		// below.
		InterstitialHelperBase.registerReceiver(activity);
		InterstitialHelperBase.awaitingItem = true;
		for (String uri : new String[] { "first.mp3", "second.mp3" }) {
			activity.sendBroadcast(new Intent("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED")
					.putExtra("com.mivatra.sdfawertasdafasd.extra.STATE", AudioService.PlaybackState.Paused.name())
					.putExtra("com.mivatra.sdfawertasdafasd.extra.CURRENT_ITEM", new AudioItem(uri, uri, "", AudioItem.Type.ASSET)));
			// Each broadcast is delivered when the main looper is idled; only the first pause is
			// kept, and it clears awaitingItem.
			ShadowLooper.idleMainLooper();
		}
		// Unregistered so that later broadcasts in the process cannot reach the receiver.
		InterstitialHelperBase.unregisterReceiver(activity);
		assertEquals("first.mp3", InterstitialHelperBase.pendingItem.uri);
		assertFalse(InterstitialHelperBase.awaitingItem);
	}
}
