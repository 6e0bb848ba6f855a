package com.mivatra.sdfawertasdafasd;

final class Audio282826$18 implements Runnable
{
	final AudioItem val$item;

	Audio282826$18(Audio282826 p_audio, AudioItem p_item)
	{
		this$0 = p_audio;
		val$item = p_item;
	}

	@Override
	public void run()
	{
		// Same as a track-info callback with no info: tag fields blank, title and description kept. Here
		// prepareTrackInfoDialog runs before the fields are set.
		this$0.removeDialog(3);
		this$0.hideRefresh();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoYear = "";
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio282826 this$0;
}
