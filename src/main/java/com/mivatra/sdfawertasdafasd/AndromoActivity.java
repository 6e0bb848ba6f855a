package com.mivatra.sdfawertasdafasd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: content view, toolbar, Up to the parent screen, the preferences
 * entry of the options menu and the analytics screen view.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Tells whether the parent named by the screen is an activity of this app.
	 */
	public static class NavigationChecker {

		public boolean isReachable(Activity activity, String navigationStyle) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			if (parents == null || parents.length == 0) {
				return false;
			}
			try {
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	protected abstract void setContentView();

	/**
	 * The screens' receivers take only this app's broadcasts: RECEIVER_NOT_EXPORTED and this
	 * overload exist only from API 33.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		return super.registerReceiver(receiver, filter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				toolbar.setTitleTextColor(getToolbarTextColor());
			}
			setSupportActionBar(toolbar);
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * The screen has built its views in onCreate by now, so it can colour them.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int toolbarColor = -1;
		Drawable background = toolbar != null ? toolbar.getBackground() : null;
		if (background instanceof ColorDrawable) {
			toolbarColor = ((ColorDrawable) background).getColor();
		}
		if (getHandleCustomWindowColor() && toolbarColor != -1
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(toolbarColor);
		}
		onToolbarSwatchReady(toolbarColor, getToolbarTextColor());
	}

	/**
	 * The text colour of the theme that R.attr.toolbar_theme names, -1 when it names none.
	 */
	private int getToolbarTextColor() {
		int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeRes == 0) {
			return -1;
		}
		return ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.Holder.INSTANCE.trackScreen(getActivityTypeForAnalytics(),
				getActivityTitleForAnalytics(), isDetailActivity());
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * toolbarColor is -1 when the toolbar has no plain colour, textColor -1 when no toolbar theme
	 * is set.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	/**
	 * Called by the screens at the end of onCreateOptionsMenu(Menu), after their own items.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
		menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY,
				R.string.options_menu_preferences);
		return super.onCreateOptionsMenu(menu) || handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
