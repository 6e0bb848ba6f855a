/*
 * Turns a tag lookup result into the activity's track info fields: it closes dialog 3, stops the
 * refresh animation, fills title, tags and description, refreshes the views and shows dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282824_TrackInfoCallback implements TrackInfoCallback {
	final Audio282824 activity;
	final AudioItem item;
	
	Audio282824_TrackInfoCallback(Audio282824 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
  	activity.removeDialog(3);	// waiting dialog
  	activity.stopRefreshAnimation();
  	activity.trackInfoTitle = item.title;
  	// A null result blanks artist, album and year, so values from a previously shown item do not
  	// stay on screen.
  	if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The views are refreshed before the dialog is prepared and shown.
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);	// track info dialog
  }
}
