/*
 * Checks that screen 282818's track info for a live-stream row shows text taken from the stream
 * server's metadata page. A loopback HttpServer on a free port serves /7.html. The test gives the
 * host's AudioService a playlist whose second entry is a stream URL on that server, opens the
 * context menu on row 1, and polls for the info dialog. The expected title is the item's title,
 * two line separators, then the song field from the page.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

/**
 * Screen 282818's track info for a live stream comes from the stream server's metadata page, not
 * from the file-tag reader (the screen had the two swapped).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTest {

	/**
	 * Created before each test and stopped after it, so every test gets its own port.
	 */
	private HttpServer server;

	@Before
	public void startStreamServer() throws Exception {
		// Port 0 lets the system pick a free port, which the test reads back when it builds the
		// stream URL; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Six comma-separated numbers and then the song text, which is the part the dialog
			// must show.
			byte[] page = "<html><body>3,1,9,32,2,128,Artist - Song</body></html>".getBytes("UTF-8");
			// The exact byte length is sent, so the client reads a fixed-length body.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopStreamServer() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void showsALiveStreamsSongFromItsServer() throws Exception {
		ScreenHost host = new ScreenHost("282818");
		// the service already plays the screen's list, which holds a live stream
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		// Parallel arrays describe one item per index: the asset file or URL, its title, an empty
		// third field and its type, so index 1 is the "Radio" stream on the loopback server, the
		// row the context menu opens.
		host.audioService.setPlaylist(new Playlist.PlaylistExpander("Audio282818/playlist_768762_703316_282818", null)
				.expand(new String[]{"track1.wav", stream}, new String[]{"Track 1", "Radio"},
						new String[]{"", ""}, new String[]{"asset", "stream"})
				.build());
		host.open();
		host.contextMenu(1, R.string.audio_context_menu_track_info);

		long end = System.currentTimeMillis() + 10000;
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Polls for up to ten seconds, idling the host between checks so the result posted from
		// the background can show the dialog.
		while (!(dialog instanceof AlertDialog && dialog.isShowing()) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			host.idle();
			dialog = ShadowDialog.getLatestDialog();
		}
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		// The separator comes from the line.separator property, so the expected text matches on
		// any platform.
		assertEquals("Radio" + System.getProperty("line.separator") + System.getProperty("line.separator")
				+ "Artist - Song", title);
	}
}
