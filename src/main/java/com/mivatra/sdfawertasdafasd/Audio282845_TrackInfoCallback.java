/*
 * Completion handler for a track info lookup on one AudioItem of Audio282845. It clears dialog id
 * 3 and the refresh action, then fills the owner's trackInfo fields from the item and from the
 * optional TrackInfo. It refreshes the views, then prepares and shows dialog id 2.
 */
package com.mivatra.sdfawertasdafasd;

// track info request
final class Audio282845_TrackInfoCallback implements TrackInfoCallback {
	
	final Audio282845 owner;
	final AudioItem item;
	
	Audio282845_TrackInfoCallback(Audio282845 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

    @Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown below.
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.trackInfoTitle = item.title;
		// set metadata info
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// Without metadata, the fields are cleared so values from an earlier track are not
			// shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is blank on this path in every case.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoViews();
		// show info dialog
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		//
		owner.showDialog(2);
	}
}
