/*
 * Callback that fills the activity's track-info fields from the item's title and description and
 * the received artist, album and year, then refreshes the views, dismisses the loading state and
 * shows dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class AudioInfoCallback implements TrackInfoCallback {
	
	final Audio282856 activity;
	final AudioItem item;
	
	AudioInfoCallback(Audio282856 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		Audio282856 audio = activity;
		// remove progress indicator
		audio.removeDialog(3);
		
		audio.stopRefreshAnimation();
		
		// update fields
		audio.trackInfoTitle = this.item.title;
		
		// A null info blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = this.item.description;
		
		audio.refreshTrackInfoViews();
		
		// set flag
		audio.showingTrackInfo = true;
		
		// dismiss
		audio.dismissLoadingState();
		
		// show track info dialog
		audio.showDialog(2);
	}
	
}
