/*
 * Each screen test creates one host. Its constructor gives every MediaPlayer track a fixed length
 * and registers a single AudioService instance as the result of binding, so the tests can read
 * that instance's state directly. open starts the screen through MainActivity's list, and every
 * user action then calls runServices. runServices idles the main looper and delivers each started
 * intent either to AudioService or to a new IntentService, repeating until none are left. screens
 * and expandableScreens read the manifest and resource source files to choose which screen numbers
 * the tests run on.
 */
package com.mivatra.sdfawertasdafasd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does the host's part for the screen tests: opens a screen from the launcher as a user would,
 * binds AudioService to it and hands the intents the app starts to its services, as Android does.
 */
final class ScreenHost {

	/** The numbers of the screens the manifest declares, one test parameter each. */
	static List<Object[]> screens() throws IOException {
		// The path is relative to the working directory, so the tests must run from the module
		// directory.
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")),
				StandardCharsets.UTF_8);
		// Each activity named .Audio followed by digits counts as one screen, and group 1 holds
		// the digits alone; for example, .Audio282740 gives "282740".
		Matcher matcher = Pattern.compile("android:name=\"\\.Audio(\\d+)\"").matcher(manifest);
		List<Object[]> screens = new ArrayList<Object[]>();
		while (matcher.find()) {
			// Each parameter set is a one-element array, matching the constructor's single String
			// argument.
			screens.add(new Object[]{matcher.group(1)});
		}
		return screens;
	}

	/** The declared screens whose track arrays hold a list entry, which the playlist manager expands. */
	static List<Object[]> expandableScreens() throws IOException {
		String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/playlist.xml")),
				StandardCharsets.UTF_8);
		List<Object[]> screens = new ArrayList<Object[]>();
		for (Object[] screen : screens()) {
			// DOTALL lets .*? span the lines of the array, and the lazy match stops at the first
			// closing tag, so only this screen's types array is searched.
			Matcher types = Pattern.compile("name=\"Audio" + screen[0] + "_track_types\">(.*?)</string-array>",
					Pattern.DOTALL).matcher(arrays);
			// A screen with no track_types array is skipped rather than treated as an error.
			if (types.find() && types.group(1).contains("<item>" + Playlist.LIST_TYPE + "</item>")) {
				screens.add(screen);
			}
		}
		return screens;
	}

	final Application app = RuntimeEnvironment.getApplication();
	final String number;
	AudioService audioService;
	ActivityController<? extends AndromoActivity> controller;
	AndromoActivity screen;

	ScreenHost(String number) {
		this.number = number;
		// every track is a minute long and prepares at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The service is created once and its binder is registered, so every bindService call for
		// AudioService reaches this same instance.
		audioService = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
	}

	/** Taps the screen's row in the launcher and starts the activity that the tap asks for. */
	@SuppressWarnings("unchecked")
	AndromoActivity open() throws Exception {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The row is the index of this screen's class name, built from the host's package, within
		// launcher_classes.
		int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
				.indexOf(getClass().getPackage().getName() + ".Audio" + number);
		shadowOf(launcher.getListView()).performItemClick(row);
		// The row click only records an intent; the activity is built here from that intent's
		// class and extras, so it sees exactly what the launcher sent.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(
				(Class<? extends AndromoActivity>) Class.forName(intent.getComponent().getClassName()),
				intent).setup();
		screen = controller.get();
		// Services the screen started during setup are run before open returns.
		runServices();
		return screen;
	}

	/** Stops the screen and starts it again as a new activity, as after a restart of the app. */
	AndromoActivity restart() throws Exception {
		// The old screen is fully torn down before open builds a new one, so anything the test
		// sees after a restart was not kept in the old activity object.
		controller.pause().stop().destroy();
		return open();
	}

	/** Hands each intent the app has started to its service, until none is left. */
	@SuppressWarnings("unchecked")
	void runServices() throws Exception {
		ShadowApplication shadowApp = shadowOf(app);
		// Idling first delivers posted work that may start services, and every handled intent is
		// followed by another idle, since handling it may post more.
		idle();
		// The loop ends only when the started-service queue is empty, so intents started while an
		// earlier one was being handled are delivered in later rounds.
		for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (AudioService.class.isAssignableFrom(service)) {
				// AudioService intents go to the one bound instance, so playback state stays in a
				// single object.
				audioService.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(service)) {
				// Each IntentService intent gets a new service instance that is created and
				// handles only that intent; intents for any other kind of service are dequeued and
				// ignored.
				Robolectric.buildIntentService((Class<? extends IntentService>) service, intent)
						.create().handleIntent();
			}
			idle();
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	RecyclerView recycler() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// A fixed 1080 by 1920 layout is forced on every call, so view holders exist for the
		// positions that fit.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 1920);
		return recycler;
	}

	View row(int position) {
		return recycler().findViewHolderForAdapterPosition(position).itemView;
	}

	/** Taps a track of the list. */
	void tap(int position) throws Exception {
		row(position).performClick();
		runServices();
	}

	void click(int viewId) throws Exception {
		screen.findViewById(viewId).performClick();
		runServices();
	}

	/** Picks an entry of the options menu. */
	void menu(int itemId) throws Exception {
		shadowOf(screen).clickMenuItem(itemId);
		runServices();
	}

	/** Long-presses a track and picks the context-menu entry with that title. */
	void contextMenu(int position, int titleRes) throws Exception {
		// Builds the row's context menu off screen, then selects the first item whose title equals
		// the string resource, and fails if no item does.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		String title = screen.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// contentEquals compares with the CharSequence title, which need not be a String.
			if (title.contentEquals(item.getTitle())) {
				screen.onContextItemSelected(item);
				runServices();
				return;
			}
		}
		throw new AssertionError("no context-menu entry " + title);
	}

	String text(int viewId) {
		return String.valueOf(((android.widget.TextView) screen.findViewById(viewId)).getText());
	}

	boolean shown(int viewId) {
		return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
	}

	String[] array(String suffix) {
		return screen.getResources().getStringArray(screen.getResources().getIdentifier(
				"Audio" + number + "_" + suffix, "array", screen.getPackageName()));
	}

	/** The titles of the screen's tracks, a list entry's parts one by one. */
	List<String> titles() {
		// Joins every title entry with LIST_SEPARATOR and splits the result again, so a list entry
		// holding several titles yields one element per title; the backslash escapes the separator
		// for the regex.
		return Arrays.asList(TextUtils.join(Playlist.LIST_SEPARATOR, array("track_titles"))
				.split("\\" + Playlist.LIST_SEPARATOR));
	}

	Intent nextStartedActivity() {
		// The activity the screen most recently asked to start; it is read but never started.
		return shadowOf((Activity) screen).getNextStartedActivity();
	}
}
