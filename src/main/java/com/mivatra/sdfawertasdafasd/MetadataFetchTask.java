/*
 * doInBackground runs on a worker thread. It asks the stream's host for the page with a browser
 * User-Agent and 15-second timeouts, reads a bounded amount of text and hands it to
 * ShoutcastInfo.parse. Each failure it catches is recorded in error and returns
 * ShoutcastInfo.empty(). onPostExecute then reads error and url on the main thread.
 */
package com.mivatra.sdfawertasdafasd;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's metadata: the 7.html page at the root of the stream's server.
 * execute takes the stream URL. A failure is reported with onError(url, code), then the task still
 * ends with onResult(ShoutcastInfo.empty()), so the screen shows the item without metadata.
 */
public class MetadataFetchTask extends TrackInfoTask
{
	/** The server answered, but its page is not metadata. */
	public static final int ERROR_NOT_METADATA = -1;
	/** The server could not be reached or stopped answering: may work next time. */
	public static final int ERROR_UNREACHABLE = -2;
	/** The server answered with an HTTP error: it has no metadata page. */
	public static final int ERROR_NO_PAGE = -3;

	private static final int TIMEOUT = 15000;
	/** The page is one short line; a server that sends the stream instead is not read past this. */
	private static final int MAX_PAGE = 4096;

	public interface LoadCallback
	{
		/** info is ShoutcastInfo.empty() when the fetch failed. */
		void onResult(ShoutcastInfo info);

		/** text is the stream URL that failed, code one of the ERROR_ codes. */
		void onError(String text, int code);
	}

	private final LoadCallback callback;
	private String url;
	/**
	 * 0 means no failure. Only doInBackground sets it, and onPostExecute reads it.
	 */
	private int error;

	public MetadataFetchTask(LoadCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		// Kept in a field so onPostExecute can name the failed URL.
		url = (String)params[0];
		HttpURLConnection connection = null;
		try
		{
			URL streamUrl = new URL(url);
			connection = (HttpURLConnection)new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
			// The servers send the page only to a browser; to anything else they send the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// getResponseCode sends the request; any status but 200 counts as no page.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				error = ERROR_NO_PAGE;
				return ShoutcastInfo.empty();
			}
			StringBuilder page = new StringBuilder();
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try
			{
				char[] buffer = new char[1024];
				int count;
				// The limit is checked before each read of up to 1024 chars, so the text can reach
				// MAX_PAGE + 1023 chars: at 4095 one more read can bring it to 5119.
				while (page.length() < MAX_PAGE && (count = reader.read(buffer)) != -1)
					page.append(buffer, 0, count);
			}
			finally
			{
				reader.close();
			}
			ShoutcastInfo info = ShoutcastInfo.parse(page.toString());
			// parse returns null for text it does not take as metadata.
			if (info == null)
			{
				error = ERROR_NOT_METADATA;
				return ShoutcastInfo.empty();
			}
			return info;
		}
		catch (IOException e)
		{
			// A malformed URL (MalformedURLException) and a timeout (SocketTimeoutException) both
			// land here, as both are IOExceptions.
			error = ERROR_UNREACHABLE;
			return ShoutcastInfo.empty();
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// On failure the callback gets onError first, then onResult as well.
		if (error != 0)
			callback.onError(url, error);
		callback.onResult((ShoutcastInfo)result);
	}
}
