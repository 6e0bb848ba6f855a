/*
 * Forwards a metadata fetch result for one owner and item to the owner's static showTrackInfo,
 * together with that item; an error can leave its raw result text on the owner.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282820_StreamInfoCallback
	implements MetadataFetchTask.LoadCallback
{

	final Audio282820 owner;
	final AudioItem item;

	Audio282820_StreamInfoCallback(Audio282820 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo infoOut)
	{
		Audio282820.showTrackInfo(owner, item, infoOut);
	}

	@Override
	public final void onError(String result, int statusCode)
	{
		switch (statusCode)
		{
		// Only codes -3 and -1 keep the raw result on the owner. Other error codes are ignored.
		case -3:
		case -1:
			owner.lastBadHtml = result;
			break;
		default:
			break;
		}
	}
}
