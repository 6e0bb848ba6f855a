package com.mivatra.sdfawertasdafasd;

final class AudioInfoRunnable implements Runnable {
	
	final Audio282856 activity;
	final AudioItem item;
	
	AudioInfoRunnable(Audio282856 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		
		Audio282856 audio = activity;
		
		// remove progress indicator
		audio.removeDialog(3);
		
		// Same result as AudioInfoCallback with null info, but the loading state is dismissed
		// before the fields are filled.
		audio.stopRefreshAnimation();
		
		// dismiss
		audio.dismissLoadingState();
		
		// set track info fields from the object itself	
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		
		audio.refreshTrackInfoViews();
		
		// set flag
		audio.showingTrackInfo = true;
		
		// show track info dialog
		audio.showDialog(2);
	}
}
