/*
 * Passes a MetadataFetchTask result for one AudioItem to Audio282800.showTrackInfo.
 */
package com.mivatra.sdfawertasdafasd;

final class TrackLoadCallback implements MetadataFetchTask.LoadCallback
{
	final Audio282800 audio;

	final AudioItem  item;

	TrackLoadCallback(Audio282800 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are ignored.
		switch (errorCode)
		{
			case -3:
			case -1:
				audio.lastBadHtml = html;
				return;
		}
	}
}
