/*
 * A result goes straight to the owner's showTrackInfo with the item this callback was built for.
 * An error only records its message, and only for two codes.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Passes metadata results for item on to Audio282812.
 */
final class Audio282812_StreamInfoCallback implements MetadataFetchTask.LoadCallback
{
	final Audio282812 owner;
	final AudioItem item;

	Audio282812_StreamInfoCallback(Audio282812 activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -1 and -3 keep the message in lastErrorHtml. All other codes are ignored.
		switch (code)
		{
		case -1:
		case -3:
			this.owner.lastErrorHtml = message;
			break;
		default:
			break;
		}

	}
}
