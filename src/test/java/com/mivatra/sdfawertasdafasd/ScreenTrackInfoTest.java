/*
 * Opens track info from row 1's context menu on every screen, then polls for up to ten seconds for
 * a showing AlertDialog, because the tags are read off the main thread. It then checks that the
 * dialog's title text is either the row's title or the screen's no-title string.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The context menu's track info shows the track in a dialog once its tags are read. */
public class ScreenTrackInfoTest extends ScreenTestBase {

	public ScreenTrackInfoTest(String number) {
		super(number);
	}

	@Test
	public void showsATracksInfo() throws Exception {
		host.open();
		host.contextMenu(1, R.string.audio_context_menu_track_info);

		// the tags are read in the background
		long end = System.currentTimeMillis() + 10000;
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Both the type and isShowing are required, because the latest dialog may be an earlier
		// one, such as the one shown while the read runs.
		while (!(dialog instanceof AlertDialog && dialog.isShowing()) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			// Idling runs whatever the background read has posted to the main looper, which is
			// where the info dialog gets shown.
			host.idle();
			dialog = ShadowDialog.getLatestDialog();
		}
		// the track's own title, or, on a screen that shows the file's title tag, what it shows for
		// a file without one (the host's media retriever reads no tags)
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		assertTrue(title, title.equals(host.titles().get(1))
				|| title.equals(host.screen.getString(R.string.track_has_no_title)));
	}
}
