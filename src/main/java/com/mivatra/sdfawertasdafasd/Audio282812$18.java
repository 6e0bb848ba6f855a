package com.mivatra.sdfawertasdafasd;

final class Audio282812$18 implements Runnable
{
	final Audio282812 this$0;
	final AudioItem item;

	Audio282812$18(Audio282812 activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same display as the track-info callback but with no track data. Only the title and
		// description come from item.
		this.this$0.removeDialog(3);
		this.this$0.collapseRefreshAction();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.updateTrackInfoView();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
