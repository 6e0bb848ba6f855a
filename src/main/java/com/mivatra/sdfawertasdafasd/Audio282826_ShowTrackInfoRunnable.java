/*
 * Runnable form of a track info result with no tags: it closes dialog 3 and the refresh indicator
 * on the owner and shows dialog 2 with only the item's title and description.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282826_ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;

	Audio282826_ShowTrackInfoRunnable(Audio282826 p_audio, AudioItem p_item)
	{
		owner = p_audio;
		item = p_item;
	}

	@Override
	public void run()
	{
		// Same as a track-info callback with no info: tag fields blank, title and description kept. Here
		// prepareTrackInfoDialog runs before the fields are set.
		owner.removeDialog(3);
		owner.hideRefresh();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoYear = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// Set before showDialog(2) so the owner treats the dialog as showing track info.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio282826 owner;
}
