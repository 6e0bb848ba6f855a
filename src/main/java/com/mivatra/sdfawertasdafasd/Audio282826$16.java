package com.mivatra.sdfawertasdafasd;

/**
 * Result listener for a metadata lookup of one item. Results are handed on to the activity.
 */
final class Audio282826$16 implements MetadataFetchTask.LoadCallback
{
	final AudioItem val$item;

	Audio282826$16(Audio282826 p_audio, AudioItem p_item)
	{
		this$0 = p_audio;
		val$item = p_item;
	}

	@Override
	public void onResult(ShoutcastInfo p_result)
	{
		this$0.showTrackInfo(val$item, p_result);
	}

	@Override
	public void onError(String p_filename, int p_code)
	{
		switch (p_code)
		{
		default:
			break;

		// Only codes -3 and -1 record the filename in lastBadHtml. Other codes are ignored.
		case -3: 
		case -1: 
			this$0.lastBadHtml = p_filename;
		}
	}

	final Audio282826 this$0;
}
