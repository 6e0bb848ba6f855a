package com.mivatra.sdfawertasdafasd;

final class Audio282812$17 implements TrackInfoCallback
{
	final Audio282812 this$0;
	final AudioItem item;

	Audio282812$17(Audio282812 activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.collapseRefreshAction();
		this.this$0.trackInfoTitle = this.item.title;
		// A null trackInfo clears artist, album and year to empty strings, so values from an
		// earlier track do not show.
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, because this path has no stream data.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.updateTrackInfoView();
		// The flag is set before showDialog(2) runs.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
