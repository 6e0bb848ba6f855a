package com.mivatra.sdfawertasdafasd;

final class Audio282826$17 implements TrackInfoCallback
{
	final AudioItem val$item;

	Audio282826$17(Audio282826 p_audio, AudioItem p_item)
	{
		this$0 = p_audio;
		val$item = p_item;
	}

	@Override
	public void onTrackInfo(TrackInfo p_info)
	{
		// Fills the track info fields from the tags, or with blanks when none came back. The
		// stream section is always cleared and the title and description come from the item.
		this$0.removeDialog(3);
		this$0.hideRefresh();
		this$0.trackInfoTitle = val$item.title;
		if (p_info != null)
		{
			this$0.trackInfoYear = p_info.year;
			this$0.trackInfoArtist = p_info.artist;
			this$0.trackInfoAlbum = p_info.album;
		}
		else
		{
			this$0.trackInfoYear = "";
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

	final Audio282826 this$0;
}
