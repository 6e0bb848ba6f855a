/*
 * Exercises the background readers and the ringtone service against controlled inputs. A loopback
 * HTTP server answers from the pages map, so each test fills in its responses before running a
 * task, and the MetadataFetchTask callback records into result and errors. run executes a task,
 * waits up to ten seconds, and then idles the main looper so the callbacks posted there run before
 * the assertions. Other tests drive two screens through ScreenHost, feed tag reads through
 * Robolectric's metadata-retriever shadow, and register a content provider under the "media"
 * authority so RingtoneManager's inserts and type queries land in it.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackinfoTest {

	private HttpServer server;
	/** Path on the loopback server → { status, body }. */
	private final Map<String, Object[]> pages = new HashMap<>();
	/**
	 * Each onError call adds "text code", so a whole list compares as one string such as "[url
	 * -2]".
	 */
	private final List<String> errors = new ArrayList<>();
	/**
	 * The "none" sentinel tells whether onResult was ever called apart from what it was called
	 * with.
	 */
	private Object result = "none";

	/**
	 * Shared by every fetch test in this class; the result and errors it fills are per test
	 * instance.
	 */
	private final MetadataFetchTask.LoadCallback streamCallback = new MetadataFetchTask.LoadCallback() {
		@Override
		public void onResult(ShoutcastInfo info) {
			result = info;
		}

		@Override
		public void onError(String text, int code) {
			errors.add(text + " " + code);
		}
	};

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One handler serves every path: a path missing from pages gets a 404 with an empty body,
		// and a listed path gets its own status and bytes.
		server.createContext("/", exchange -> {
			Object[] page = pages.get(exchange.getRequestURI().getPath());
			byte[] body = (page == null) ? new byte[0] : (byte[]) page[1];
			// For the 404 case the length is 0, which HttpServer treats as chunked; since nothing
			// is written, the client still sees an empty body.
			exchange.sendResponseHeaders((page == null) ? 404 : (Integer) page[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * get blocks until the background part finishes; the callback runs on the main looper, which
	 * is why it is idled afterwards.
	 */
	private void run(AsyncTask<Object, Void, Object> task, Object param) throws Exception {
		task.execute(param).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamMetadataIsReadFromTheServersPage() throws Exception {
		pages.put("/7.html", new Object[] { 200, "<html><body>3,1,9,32,2,128,Artist - Song, live</body></html>".getBytes("UTF-8") });
		// The task is given a stream URL, yet the page it reads is /7.html on the same host.
		run(new MetadataFetchTask(streamCallback), url("/stream"));

		ShoutcastInfo info = (ShoutcastInfo) result;
		assertEquals("[]", errors.toString());
		// The six numbers map in order to current listeners, status, peak listeners, max
		// listeners, unique listeners and bitrate.
		assertArrayEquals(new int[] { 3, 1, 9, 32, 2, 128 }, new int[] { info.currentListeners, info.status,
				info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate });
		// Everything after the sixth comma is the song title, commas included.
		assertEquals("Artist - Song, live", info.getSongTitle());
	}

	@Test
	public void unreachableStreamIsNotRememberedAndEndsEmpty() throws Exception {
		// Binds a free port and closes it right away, so a connection to that port is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String stream = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
		socket.close();
		run(new MetadataFetchTask(streamCallback), stream);

		// -2: not one the screens remember, so the next lookup tries again.
		assertEquals("[" + stream + " -2]", errors.toString());
		// empty() is compared by identity, so the task must hand over the shared empty instance,
		// not a new object.
		assertSame(ShoutcastInfo.empty(), result);
	}

	@Test
	public void serverWithoutMetadataIsReportedWithTheStreamUrl() throws Exception {
		// A page without the comma fields must produce code -1.
		pages.put("/7.html", new Object[] { 200, "<html><body>Welcome</body></html>".getBytes("UTF-8") });
		run(new MetadataFetchTask(streamCallback), url("/a"));
		assertSame(ShoutcastInfo.empty(), result);

		// With pages cleared, /7.html returns 404, which must produce code -3.
		pages.clear();
		run(new MetadataFetchTask(streamCallback), url("/b"));

		// -1 and -3 are the codes the screens store in lastBadHtml to skip that stream next time.
		assertEquals("[" + url("/a") + " -1, " + url("/b") + " -3]", errors.toString());
		assertSame(ShoutcastInfo.empty(), result);
	}

	@Test
	public void assetTagsAreReadThroughTheRetriever() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		// A one-element array, because the anonymous class below can only capture effectively
		// final locals.
		final boolean[] closed = new boolean[1];
		// Records the close the task owes the descriptor the screen opened for it.
		ParcelFileDescriptor pfd = new ParcelFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// The temporary file is empty, so both the descriptor's and the data source's length are
		// 0.
		AssetFileDescriptor fd = new AssetFileDescriptor(pfd, 0, file.length());
		// The shadow finds metadata by data source, so this key must come from the same
		// descriptor, offset and length the task hands to the retriever.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, file.length());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		final TrackInfo[] tags = new TrackInfo[1];
		// The callback stores into an array for the same capture reason as closed.
		run(new AssetInfoTask(info -> tags[0] = info), fd);

		assertEquals("Title Artist Album", tags[0].title + " " + tags[0].artist + " " + tags[0].album);
		// No year was registered, so the tag comes back null.
		assertNull(tags[0].year);
		// The task must close the descriptor it was given.
		assertEquals(true, closed[0]);
	}

	@Test
	public void failedTagReadOn282832LeavesNoInfoDialogOpen() throws Exception {
		ScreenHost host = new ScreenHost("282832");
		host.open();
		// every asset descriptor is one source to the retriever, which cannot read it
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
		host.contextMenu(1, R.string.audio_context_menu_track_info);

		// the screen's dialogs: 3 shows while the tags are read in the background, 2 is the info
		ShadowActivity screen = shadowOf(host.screen);
		long end = System.currentTimeMillis() + 10000;
		// Stops once the progress dialog is gone, once the info dialog appears, or after ten
		// seconds.
		while (screen.getDialogById(3) != null && screen.getDialogById(2) == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			host.idle();
		}
		// Both assertions must hold: the failed read dismisses the progress dialog and never shows
		// the info dialog.
		assertNull(screen.getDialogById(3));
		assertNull(screen.getDialogById(2));
	}

	@Test
	public void trackInfoOn282740IsReadAgainWhenRotatedBeforeTheListLoads() throws Exception {
		ScreenHost host = new ScreenHost("282740");
		host.open();
		// the tag reads wait here, so the first is still under way when the screen rotates
		List<Runnable> reads = new ArrayList<>();
		// The executor only queues the task runnables into reads and never runs them, so no tag
		// read ever completes.
		ShadowPausedAsyncTask.overrideExecutor(reads::add);
		host.contextMenu(1, R.string.audio_context_menu_track_info);
		Bundle state = new Bundle();
		// The state is saved before the full teardown, as it would be on a rotation.
		host.controller.saveInstanceState(state).pause().stop().destroy();

		// the new screen shows its saved progress dialog (3) again before the playlist manager has
		// loaded the list, as Android does after onStart (Robolectric keeps no dialogs in the state)
		Robolectric.buildActivity(Audio282740.class, host.screen.getIntent()).create(state).start()
				.restoreInstanceState(state).get().showDialog(3);
		// Two queued reads: one from the context menu and one started again by the new screen.
		assertEquals(2, reads.size());
	}

	/** The media store: keeps what is inserted and answers its MIME type, as RingtoneManager asks. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Rows are kept in insert order, so a row's 1-based position is its id.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The returned URI ends in the new row count; the first insert gives .../1.
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public String getType(Uri uri) {
			// Parses the id back into a list index; a segment that is not a number throws
			// NumberFormatException, and an unknown id throws IndexOutOfBoundsException.
			return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString("mime_type");
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private Intent ringtoneIntent(AudioItem item) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
		intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		return intent;
	}

	private String lastBroadcast() {
		List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Reads the action of the most recent broadcast and throws if nothing has been sent yet.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void trackIsSetAsRingtoneAndLiveStreamIsRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Registered under the "media" authority, so the service's media-store inserts and
		// RingtoneManager's type lookup reach this provider.
		MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		pages.put("/tones/bell.mp3", new Object[] { 200, new byte[] { 1, 2, 3 } });
		AudioItem track = new AudioItem(url("/tones/bell.mp3"), "Bell", "", AudioItem.Type.REMOTE_FILE);
		SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);

		// The live stream goes first: it must broadcast ERROR and leave no default ringtone set.
		service.onHandleIntent(ringtoneIntent(new AudioItem(url("/live"), "Live", "", AudioItem.Type.LIVE_STREAM)));
		assertEquals("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR", lastBroadcast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		service.onHandleIntent(ringtoneIntent(track));
		assertEquals("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET", lastBroadcast());
		// The copy is named after the URL's last path segment and placed in the public ringtones
		// directory.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "bell.mp3");
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
		ContentValues row = mediaStore.rows.get(0);
		// All four values are joined into one string, so a single comparison checks the path, the
		// title and both flags.
		assertEquals(copy.getAbsolutePath() + " Bell true false", row.getAsString("_data") + " " + row.getAsString("title") + " "
				+ row.getAsBoolean("is_ringtone") + " " + row.getAsBoolean("is_alarm"));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(ringtone);
		// "1" because the refused live stream inserted nothing, so the track became the first row.
		assertEquals("1", ringtone.getLastPathSegment());
	}
}
