/*
 * Starts the app as a launcher would inside Robolectric. It resolves the package's
 * ACTION_MAIN/CATEGORY_LAUNCHER activity and builds it; when the screen property is set, it also
 * binds a real AudioService, clicks the launcher row whose text equals that screen's title string,
 * and builds the activity the click started. After the main looper is idled, the window's visible
 * text is printed one text view per line and the decor view is drawn into an ARGB bitmap that is
 * saved as a PNG. NATIVE graphics mode is what makes that drawing produce real pixels.
 */
package com.mivatra.sdfawertasdafasd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app: starts the activity the manifest names as launcher, prints
 * the text it shows and draws it to target/screen.png. With -Dscreen=N (e.g. 282724) it taps
 * screen N's row in the launcher and shows that screen instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// The launcher's class name comes from the manifest through the package manager, so
		// whichever activity declares the launcher filter is the one started.
		String launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
		// The launch intent is passed in, so the activity's getIntent() returns it just as it
		// would after a real launch.
		Activity shown = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main)
				.setup().get();

		String screen = System.getProperty("screen");
		if (screen != null) {
			// the host binds AudioService for the screen, as Android's service manager does
			AudioService audio = Robolectric.buildService(AudioService.class).create().get();
			shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
					new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
			// The string's resource name is built from the number; for screen 282724 that is
			// Audio282724_activity_title.
			String title = app.getString(app.getResources().getIdentifier(
					"Audio" + screen + "_activity_title", "string", app.getPackageName()));
			// This cast requires the launcher to be a ListActivity whenever a screen is asked for.
			ListView list = ((android.app.ListActivity) shown).getListView();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Every row whose text matches is clicked; if none matches, no activity is
				// started, opened below is null and the build fails.
				if (title.equals(list.getAdapter().getItem(i))) {
					shadowOf(list).performItemClick(i);
				}
			}
			Intent opened = shadowOf(shown).getNextStartedActivity();
			shown = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
					.asSubclass(Activity.class), opened).setup().get();
		}
		// Idling runs posted layout and start-up work before the views are read and drawn.
		shadowOf(Looper.getMainLooper()).idle();

		View root = shown.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		collectText(root, text);
		System.out.println(text);

		// The size comes from the decor view's layout; a zero width or height would make
		// createBitmap throw.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The path is relative to the working directory, so a target directory must already exist
		// there.
		try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("PNG: target/screen.png");
	}

	private static void collectText(View view, StringBuilder text) {
		// A view that is INVISIBLE or GONE is skipped together with its whole subtree, because the
		// recursion stops here before any children are visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty text views add nothing; the others add their text in depth-first order, parents
		// before children.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
