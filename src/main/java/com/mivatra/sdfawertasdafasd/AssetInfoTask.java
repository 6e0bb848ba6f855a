/*
 * Reads the tags of a packaged asset off the main thread with MediaMetadataRetriever, then on the
 * main thread passes either a TrackInfo to callback.onTrackInfo or, on a read failure, calls
 * callback.onError.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset. execute takes the asset's AssetFileDescriptor, which the task
 * closes.
 */
public class AssetInfoTask extends TrackInfoTask
{
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		AssetFileDescriptor fd = (AssetFileDescriptor)params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length pick out the asset's own bytes within the descriptor's file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// Thrown when the file is not media the retriever can read.
			return null;
		}
		finally
		{
			// Runs on success and on failure, so the retriever and the descriptor are released
			// exactly once; an IOException from close is ignored.
			try
			{
				retriever.release();
				fd.close();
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
