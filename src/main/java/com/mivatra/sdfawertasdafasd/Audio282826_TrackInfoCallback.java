/*
 * Applies a tag lookup result to the owner's track info fields and shows dialog 2, after closing
 * dialog 3 and hiding the refresh indicator.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282826_TrackInfoCallback implements TrackInfoCallback
{
	final AudioItem item;

	Audio282826_TrackInfoCallback(Audio282826 p_audio, AudioItem p_item)
	{
		owner = p_audio;
		item = p_item;
	}

	@Override
	public void onTrackInfo(TrackInfo p_info)
	{
		// Fills the track info fields from the tags, or with blanks when none came back. The
		// stream section is always cleared and the title and description come from the item.
		owner.removeDialog(3);
		owner.hideRefresh();
		owner.trackInfoTitle = item.title;
		if (p_info != null)
		{
			owner.trackInfoYear = p_info.year;
			owner.trackInfoArtist = p_info.artist;
			owner.trackInfoAlbum = p_info.album;
		}
		else
		{
			owner.trackInfoYear = "";
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The views are updated first and the dialog prepared afterwards, the reverse of
		// Audio282826_ShowTrackInfoRunnable, which prepares before setting fields.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	final Audio282826 owner;
}
