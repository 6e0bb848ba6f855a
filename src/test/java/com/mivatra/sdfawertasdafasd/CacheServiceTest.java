/*
 * Each test binds a fresh AudioCacheService through its ServiceBinder and starts a request, then
 * plays the system's part by hand. It pulls the next started-service intent from the shadow
 * application, builds that service in Robolectric and runs it. It then polls getStatus while
 * idling the main looper so posted updates land. A local HttpServer on a free loopback port
 * answers four paths: a track, a 404, an HTML page and a reply that stalls midway. The listener
 * set in bind records every status in order.
 */
package com.mivatra.sdfawertasdafasd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.mivatra.sdfawertasdafasd.CacheItem.CacheState;

/**
 * AudioCacheService as a bound client uses it, with the services it starts driven the way the
 * system would run them, and tracks served over HTTP on the loopback interface.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
	
	/**
	 * 20000 bytes all set to 7, longer than the 1000-byte first part a reply sends, so a file
	 * equal to it proves both parts arrived.
	 */
	private static final byte[] TRACK = new byte[20000];
	static {
		Arrays.fill(TRACK, (byte)7);
	}
	
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the slow reply after its first 1000 bytes; tearDown counts it down so a stalled
	 * handler never outlives its test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<CacheState> states = new ArrayList<CacheState>();
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private ServiceController<FileDownloader> downloader;
	
	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port; url reads it back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", new Reply(200, "audio/mpeg", false));
		server.createContext("/missing.mp3", new Reply(404, "audio/mpeg", false));
		server.createContext("/page.mp3", new Reply(200, "text/html; charset=utf-8", false));
		server.createContext("/slow.mp3", new Reply(200, "audio/mpeg", true));
		server.start();
		// Binding last means the service and its listener exist before any test asks for a
		// download.
		service = bind();
	}
	
	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}
	
	/** Serves TRACK; a slow reply sends a first part and waits for the test before the rest. */
	private class Reply implements HttpHandler {
		private final int code;
		private final String type;
		private final boolean slow;
		
		Reply(int code, String type, boolean slow) {
			this.code = code;
			this.type = type;
			this.slow = slow;
		}
		
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", type);
			// Length 0 makes the server use chunked encoding, so the size is not known in advance;
			// every code, 404 included, sends the track bytes as body.
			exchange.sendResponseHeaders(code, 0);
			OutputStream out = exchange.getResponseBody();
			try {
				out.write(TRACK, 0, 1000);
				out.flush();
				if (slow) {
					// Waits at most 10 seconds, then writes the rest regardless.
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(TRACK, 1000, TRACK.length - 1000);
			}
			catch (InterruptedException | IOException e) {
				// The client went away.
			}
			finally {
				exchange.close();
			}
		}
	}
	
	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
	
	/** Creates the service and binds to it as a screen's connection would, recording statuses. */
	@SuppressWarnings("unchecked")
	private AudioCacheService bind() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// onBind is called directly; the unchecked cast relies on it returning a ServiceBinder of
		// the service.
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent(app, AudioCacheService.class));
		AudioCacheService bound = binder.serviceReference.get();
		bound.setListener(new CacheSession.CacheListener() {
			@Override
			public void onStatusChanged(String fileName, CacheState status) {
				states.add(status);
			}
		});
		return bound;
	}
	
	private Intent nextStarted(Class<?> serviceClass) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		// Checking the component name makes a test fail at once when the service started something
		// other than the expected step.
		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
		return intent;
	}
	
	/** Runs the next started intent through the index loader or saver and delivers its reply. */
	private void runNext(Class<? extends android.app.IntentService> serviceClass) {
		// handleIntent runs onHandleIntent on the test thread, so the loader or saver has finished
		// before the looper is idled to deliver its reply.
		Robolectric.buildIntentService(serviceClass, nextStarted(serviceClass)).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Starts the download the service asked for and waits until its status is the one given. */
	private void startDownloader(String uri, CacheState until) throws InterruptedException {
		// startId 1 is the first command; cancelStopsRunningDownload later sends startId 2 to this
		// same controller.
		downloader = Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
		await(uri, until);
	}
	
	private void await(String uri, CacheState until) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 seconds, with the main looper idled each round
		// because the download thread reports status through it.
		for (int i = 0; i < 1000 && service.getStatus(uri) != until; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(until, service.getStatus(uri));
	}
	
	private Intent lastBroadcast(String action) {
		Intent found = null;
		// Keeps the last match, so repeated downloads in one test read the newest broadcast.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}
	
	@Test
	public void boundServiceDownloadsTrackAndReportsEachState() throws Exception {
		String uri = url("/track.mp3");
		// The third argument true is what later appears as the AUTOPLAY extra of the DOWNLOADED
		// broadcast.
		assertTrue(service.download(uri, false, true));
		startDownloader(uri, CacheState.DOWNLOADED);
		
		assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), states);
		assertTrue(service.isCached(uri));
		File file = new File(service.getFilePath(uri));
		// The copy must live under the shadow external storage directory mounted in setUp.
		assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		Intent downloaded = lastBroadcast("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.DOWNLOADED");
		assertEquals(file.getPath(), downloaded.getStringExtra("com.mivatra.sdfawertasdafasd.extra.TO_PATH"));
		assertTrue(downloaded.getBooleanExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false));
		
		// Asked again, the file on disk is used: no new download.
		assertTrue(service.download(uri, false, false));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(CacheState.READY, service.getStatus(uri));
	}
	
	@Test
	public void deleteRemovesDownloadedFile() throws Exception {
		String uri = url("/track.mp3");
		service.download(uri, false, false);
		startDownloader(uri, CacheState.DOWNLOADED);
		File file = new File(service.getFilePath(uri));
		
		assertTrue(service.deleteCachedFile(uri));
		await(uri, CacheState.READY);
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		assertNotNull(lastBroadcast("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.DELETED"));
	}
	
	@Test
	public void deleteReportingAfterDestroyDoesNotCrash() throws Exception {
		String uri = url("/track.mp3");
		service.download(uri, false, false);
		startDownloader(uri, CacheState.DOWNLOADED);
		File file = new File(service.getFilePath(uri));
		
		assertTrue(service.deleteCachedFile(uri));
		// Destroying the service while the deletion is pending checks that its report still
		// arrives; the loop waits for the broadcast itself instead of a status.
		controller.destroy();
		for (int i = 0; i < 1000 && lastBroadcast("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.DELETED") == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(file.exists());
		assertNotNull(lastBroadcast("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.DELETED"));
	}
	
	@Test
	public void indexSurvivesReload() {
		service.queueLoad("Test_cache.dat");
		runNext(AudioCacheLoader.class);
		service.setDownloaded("http://127.0.0.1/a.mp3", true);
		service.setFilePath("http://127.0.0.1/a.mp3", "/x/a.mp3");
		service.setItemStatus("http://127.0.0.1/a.mp3", 42, CacheState.PAUSED);
		// Destroying the service starts the saver, which runNext then runs before a fresh binding
		// loads the same file.
		controller.destroy();
		runNext(AudioCacheSaver.class);
		
		service = bind();
		service.queueLoad("Test_cache.dat");
		runNext(AudioCacheLoader.class);
		CacheItem item = service.getItem("http://127.0.0.1/a.mp3");
		assertTrue(item.downloaded);
		assertEquals("/x/a.mp3", item.filePath);
		assertEquals(42, item.progress);
		assertEquals(CacheState.PAUSED, item.state);
	}
	
	@Test
	public void failingUrlEndsInError() throws Exception {
		// Not found, an HTML page, and a port where nothing listens.
		for (String uri : new String[] {url("/missing.mp3"), url("/page.mp3"), "http://127.0.0.1:1/closed.mp3"}) {
			service.download(uri, false, false);
			startDownloader(uri, CacheState.ERROR);
			assertFalse(service.isCached(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
			// lastBroadcast returns the newest ERROR, which belongs to this round's URL.
			Intent error = lastBroadcast("com.mivatra.sdfawertasdafasd.AudioCache.broadcast.ERROR");
			assertEquals(uri, error.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FILE"));
			assertTrue(error.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE").contains(uri));
		}
	}
	
	@Test
	public void unavailableStorageRefusesDownloadAndDelete() throws Exception {
		String uri = url("/track.mp3");
		service.download(uri, false, false);
		startDownloader(uri, CacheState.DOWNLOADED);
		// Unmounting after the first download checks that new downloads and deletes are both
		// refused while the existing file stays.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		
		assertFalse(service.download(url("/other.mp3"), false, false));
		assertFalse(service.hasItem(url("/other.mp3")));
		assertFalse(service.deleteCachedFile(uri));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(new File(service.getFilePath(uri)).exists());
	}
	
	@Test
	public void cancelStopsRunningDownload() throws Exception {
		String uri = url("/slow.mp3");
		service.download(uri, false, false);
		startDownloader(uri, CacheState.DOWNLOADING);
		
		service.cancelDownload(uri);
		// The cancel request is itself a FileDownloader start, delivered to the running downloader
		// as startId 2.
		downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
		// Releasing the stalled reply lets its handler finish after the client has stopped
		// reading.
		release.countDown();
		await(uri, CacheState.CANCELLED);
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		// Neither the final file nor its .part file may remain after a cancel.
		assertFalse(new File(service.getFilePath(uri) + ".part").exists());
	}
}
