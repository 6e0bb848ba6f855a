/*
 * Receives the outcome of a metadata fetch for one item. A result goes to owner.showTrackInfo with
 * the item captured at construction, and errors can only ever change owner.lastBadHtml.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282874_StreamInfoCallback
		implements MetadataFetchTask.LoadCallback
{
	final Audio282874 owner;
	final AudioItem item;
	
	Audio282874_StreamInfoCallback(Audio282874 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo trackResult)
	{
		this.owner.showTrackInfo(item, trackResult);
	}
	
	/**
	 * Only for status -3 or -1 is the returned text stored on the owner. Other statuses are
	 * ignored.
	 */
	@Override
	public final void onError(String html, int status)
	{
		// Only these status codes keep the returned text.
		switch(status)
		{
			case -3:
			case -1:
				this.owner.lastBadHtml = html;
		}
	}
}
