/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone, blanking artist,
 * album, year and shoutcast text, then refreshes the fields and swaps dialog 3 for dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class ShowTrackInfoTask implements Runnable {

	final Audio282782 activity;
	final AudioItem item;

	ShowTrackInfoTask(Audio282782 audio, AudioItem item) {
		super();
		activity = audio;
		this.item = item;
	    }
	
    @Override
    public final void run() {
    	activity.removeDialog(3);
    	activity.stopRefreshAnimation();
        activity.updateAdapter();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields are assigned first so this refresh and the dialog shown next see the new
        // values.
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
