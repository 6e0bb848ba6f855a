/*
 * Opens the track info dialog on Audio282845 from the item alone. It removes dialog id 3, hides
 * the refresh action and prepares the dialog before it writes the owner's trackInfo fields. It
 * then refreshes the views, sets showingTrackInfo and shows dialog id 2.
 */
package com.mivatra.sdfawertasdafasd;

// shows the track info without metadata
final class Audio282845_ShowTrackInfoRunnable implements Runnable {
	
	final Audio282845 owner;
	final AudioItem item;
	
	Audio282845_ShowTrackInfoRunnable(Audio282845 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
    @Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown below.
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.prepareTrackInfoDialog();
		// show info dialog (w/o metadata info)
		owner.trackInfoTitle = item.title;
		// The metadata fields are cleared so values from an earlier track are not shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		//
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
