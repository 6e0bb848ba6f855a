package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;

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
		while (!(dialog instanceof AlertDialog && dialog.isShowing()) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			host.idle();
			dialog = ShadowDialog.getLatestDialog();
		}
		TextView title = (TextView) dialog.findViewById(R.id.title_text);
		assertEquals(host.titles().get(1), title.getText().toString());
	}
}
