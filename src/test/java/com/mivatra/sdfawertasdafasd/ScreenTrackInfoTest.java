package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The context menu's track info shows the track and its tags in a dialog once they are read. */
public class ScreenTrackInfoTest extends ScreenTestBase {

	public ScreenTrackInfoTest(String number) {
		super(number);
	}

	@Test
	public void showsATracksInfo() throws Exception {
		host.open();
		// every asset descriptor is one source to the retriever, which reads an artist tag from it
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		host.contextMenu(1, R.string.audio_context_menu_track_info);

		// the tags are read in the background
		long end = System.currentTimeMillis() + 10000;
		Dialog dialog = ShadowDialog.getLatestDialog();
		while (!(dialog instanceof AlertDialog && dialog.isShowing()) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			host.idle();
			dialog = ShadowDialog.getLatestDialog();
		}
		// the track's own title, or, on a screen that shows the file's title tag, what it shows for
		// a file without one (the host's media retriever reads only the artist tag)
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		assertTrue(title, title.equals(host.titles().get(1))
				|| title.equals(host.screen.getString(R.string.track_has_no_title)));
		assertEquals("Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
	}
}
