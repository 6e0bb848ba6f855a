/*
 * Holds the owner activity and the item it was built for; onResult never inspects the result
 * itself, and onError writes only lastBadHtml, so the owner decides what each outcome means.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Result listener for a metadata lookup of one item. Results are handed on to the activity.
 */
final class Audio282826_StreamInfoCallback implements MetadataFetchTask.LoadCallback
{
	final AudioItem item;

	Audio282826_StreamInfoCallback(Audio282826 p_audio, AudioItem p_item)
	{
		owner = p_audio;
		item = p_item;
	}

	@Override
	public void onResult(ShoutcastInfo p_result)
	{
		owner.showTrackInfo(item, p_result);
	}

	@Override
	public void onError(String p_filename, int p_code)
	{
		switch (p_code)
		{
		// Listed first but ends with break, so an unknown code never reaches the assignment below.
		default:
			break;

		// Only codes -3 and -1 record the filename in lastBadHtml. Other codes are ignored.
		case -3: 
		case -1: 
			owner.lastBadHtml = p_filename;
		}
	}

	final Audio282826 owner;
}
