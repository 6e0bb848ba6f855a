/*
 * onStartCommand runs on the main thread and keys each request by its FROM_URI extra in downloads.
 * Each Download reads its other extras, copies the HTTP body into a .part file on its own thread
 * and sends exactly one result broadcast. It then posts back to the main thread to drop its entry
 * and, once none remain, stop the service. Cancelling only sets a volatile flag that the copy loop
 * polls.
 */
package com.mivatra.sdfawertasdafasd;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Started service that downloads a URL to a file, each download on its own thread. It broadcasts
 * DOWNLOADING when a download starts, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops
 * a running download of the same URL. It stops itself once no download is left.
 */
public class FileDownloader extends Service {
	
	/**
	 * The running downloads by URL. Only touched on the main thread.
	 */
	private final Map<String, Download> downloads = new HashMap<String, Download>();
	/**
	 * Created while the service is constructed on the main thread, so it is bound to the main
	 * looper, and download threads post through it to reach downloads.
	 */
	private final Handler handler = new Handler();
	/**
	 * Updated on every start, so a finishing download stops the service with the newest start id;
	 * stopSelf(int) stops only when the id is the newest.
	 */
	private int lastStartId;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String fromUri = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI");
		// Null when no download of this URL is running.
		Download download = downloads.get(fromUri);
		// A CANCEL for a URL that is not downloading starts nothing, and it stops the service when
		// no download is left, since a start would otherwise keep it alive.
		if ("com.mivatra.sdfawertasdafasd.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			if (download != null) {
				download.cancel();
			}
			else if (downloads.isEmpty()) {
				stopSelf(startId);
			}
		}
		else if (download == null) {
			// A second request for a URL that is still downloading is left to the first one.
			download = new Download(intent);
			downloads.put(fromUri, download);
			new Thread(download).start();
		}
		
		// START_NOT_STICKY: if the process is killed, the service is not restarted and running
		// downloads are not resumed.
		return START_NOT_STICKY;
	}
	
	private class Download implements Runnable {
		
		private final String fromUri;
		private final String toPath;
		private final String acceptHeader;
		private final boolean autoPlay;
		private final boolean overwrite;
		private final ArrayList<String> unacceptableMIMETypes;
		/**
		 * Written on the main thread by cancel() and read by the download thread, hence volatile.
		 */
		private volatile boolean cancelled;
		
		Download(Intent intent) {
			fromUri = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI");
			toPath = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.TO_PATH");
			acceptHeader = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ACCEPT_HEADER");
			autoPlay = intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
			overwrite = intent.getBooleanExtra("com.mivatra.sdfawertasdafasd.extra.OVERWRITE", false);
			// Null when the extra is absent; run() then accepts any content type.
			unacceptableMIMETypes = intent.getStringArrayListExtra("com.mivatra.sdfawertasdafasd.extra.UNACCEPTABLE_MIME_TYPES");
		}
		
		/**
		 * Called on the main thread. The download thread stops before it writes the next block.
		 */
		void cancel() {
			cancelled = true;
		}
		
		/**
		 * A reply broadcast for this download's URL.
		 */
		private Intent reply(String action) {
			Intent intent = new Intent(action);
			// Every category of an intent must be in a receiver's filter, so receivers must list
			// CATEGORY_DEFAULT to get these broadcasts.
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", fromUri);
			return intent;
		}
		
		@Override
		public void run() {
			File target = new File(toPath);
			// The file is written beside its target and renamed when complete, so the target
			// path never holds part of a file.
			File part = new File(toPath + ".part");
			// Starts true for a kept file, so the end of run() takes the DOWNLOADED branch without
			// any connection being made.
			boolean finished = target.exists() && !overwrite;
			String error = null;
			HttpURLConnection connection = null;
			try {
				// Without OVERWRITE, a file already at the target is kept as the download.
				if (!finished) {
					Intent downloading = reply("com.mivatra.sdfawertasdafasd.FileDownloader.broadcast.DOWNLOADING");
					downloading.putExtra("com.mivatra.sdfawertasdafasd.extra.TO_PATH", toPath);
					// Sent before connecting, so listeners see DOWNLOADING even for a request that
					// then fails.
					sendBroadcast(downloading);
					connection = (HttpURLConnection)new URL(fromUri).openConnection();
					if (acceptHeader != null) {
						connection.setRequestProperty("Accept", acceptHeader);
					}
					
					// getResponseCode sends the request; an unreachable host surfaces here as an
					// IOException.
					int responseCode = connection.getResponseCode();
					String contentType = connection.getContentType();
					// The MIME type is the header up to its first ';', trimmed and lower-cased, so
					// "Audio/MPEG; x=y" gives "audio/mpeg". A missing header gives an empty
					// string.
					String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
					// Integer division keeps only the class of the status: 404 / 100 is 4, so
					// anything outside 200 to 299 fails.
					if (responseCode / 100 != 2) {
						error = responseCode + " " + connection.getResponseMessage();
					}
					else if (unacceptableMIMETypes != null && unacceptableMIMETypes.contains(mimeType)) {
						error = contentType;
					}
					else {
						InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(part);
						try {
							byte[] buffer = new byte[8192];
							int count;
							// cancelled is checked before each read, so a cancel stops the copy
							// within one 8192-byte block, and the partial file is removed in the
							// finally below.
							while (!cancelled && (count = in.read(buffer)) != -1) {
								out.write(buffer, 0, count);
							}
						}
						finally {
							out.close();
							in.close();
						}
						
						// A cancelled copy is never renamed, so finished stays false and the
						// CANCELLED branch runs.
						if (!cancelled) {
							// renameTo does not replace an existing file on every file system.
							target.delete();
							finished = part.renameTo(target);
							if (!finished) {
								error = toPath;
							}
						}
					}
				}
			}
			catch (IOException e) {
				error = e.toString();
			}
			finally {
				if (connection != null) {
					connection.disconnect();
				}
				// Runs after every outcome. After a successful rename there is no .part file left,
				// so this only clears a partial or failed copy.
				part.delete();
			}
			
			// A cancel that comes after the file is complete changes nothing.
			if (finished) {
				Intent intent = reply("com.mivatra.sdfawertasdafasd.FileDownloader.broadcast.DOWNLOADED");
				intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TO_PATH", toPath);
				intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", autoPlay);
				sendBroadcast(intent);
			}
			else if (cancelled) {
				sendBroadcast(reply("com.mivatra.sdfawertasdafasd.FileDownloader.broadcast.CANCELLED"));
			}
			else {
				Intent intent = reply("com.mivatra.sdfawertasdafasd.FileDownloader.broadcast.ERROR");
				// The message gets the URL and the collected error text (status line, content
				// type, path or exception) as its two arguments.
				intent.putExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file, fromUri, error));
				sendBroadcast(intent);
			}
			
			// downloads is changed only on the main thread, so the removal is posted there instead
			// of being done on this thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloads.remove(fromUri);
					if (downloads.isEmpty()) {
						stopSelf(lastStartId);
					}
				}
			});
		}
	}
}
