/*
 * doInBackground opens a MediaMetadataRetriever on the URL and builds a TrackInfo, or null on
 * failure; onPostExecute hands either to the callback on the main thread.
 */
package com.mivatra.sdfawertasdafasd;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not packaged: execute takes its URL.
 */
public class RemoteInfoTask extends TrackInfoTask
{
	private final TrackInfoCallback callback;

	public RemoteInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The overload taking a header map is the one that opens network URLs.
			retriever.setDataSource((String)params[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// Thrown when the URL cannot be read or is not media.
			return null;
		}
		finally
		{
			try
			{
				// Runs in finally so the retriever is freed on success and failure alike.
				retriever.release();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (result == null)
		{
			callback.onError();
		}
		else
		{
			callback.onTrackInfo((TrackInfo)result);
		}
	}
}
