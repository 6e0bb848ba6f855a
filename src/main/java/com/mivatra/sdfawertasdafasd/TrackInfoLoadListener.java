/*
 * Callback that copies the item's title and description plus the received artist, album and year
 * into the activity, then refreshes its fields and adapter and shows dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class TrackInfoLoadListener implements TrackInfoCallback {

	final Audio282782 activity;
	final AudioItem item;

	TrackInfoLoadListener(Audio282782 audio, AudioItem item) {
		super();
        activity = audio;
        this.item = item;
    }
	
    @Override
	public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
		// A null info still opens the dialog, with the three fields from info set to empty
		// strings.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.updateAdapter();
        activity.showDialog(2);
    }

}
