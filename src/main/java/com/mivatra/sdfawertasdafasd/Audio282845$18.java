package com.mivatra.sdfawertasdafasd;

// shows the track info without metadata
final class Audio282845$18 implements Runnable {
	
	final Audio282845 this$0;
	final AudioItem val$a;
	
	Audio282845$18(Audio282845 activity, AudioItem audioItem) {
		this$0 = activity;
		val$a = audioItem;
	}
	
    @Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown below.
		this$0.removeDialog(3);
		this$0.hideRefreshAction();
		this$0.prepareTrackInfoDialog();
		// show info dialog (w/o metadata info)
		this$0.trackInfoTitle = val$a.title;
		// The metadata fields are cleared so values from an earlier track are not shown.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		//
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
