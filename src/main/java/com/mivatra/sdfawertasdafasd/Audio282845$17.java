package com.mivatra.sdfawertasdafasd;

// track info request
final class Audio282845$17 implements TrackInfoCallback {
	
	final Audio282845 this$0;
	final AudioItem val$a;
	
	Audio282845$17(Audio282845 activity, AudioItem audioItem) {
		this$0 = activity;
		val$a = audioItem;
	}

    @Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown below.
		this$0.removeDialog(3);
		this$0.hideRefreshAction();
		this$0.trackInfoTitle = val$a.title;
		// set metadata info
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			// Without metadata, the fields are cleared so values from an earlier track are not
			// shown.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		
		this$0.updateTrackInfoViews();
		// show info dialog
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		//
		this$0.showDialog(2);
	}
}
