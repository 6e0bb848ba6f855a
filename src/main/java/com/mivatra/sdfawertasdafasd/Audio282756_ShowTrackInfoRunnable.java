/*
 * Ends the wait on dialog 3 for an item with no looked-up details, writing the owner's track info
 * fields before the content is generated.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Opens dialog 2 with only the item's title and description, leaving the other fields blank.
 */
final class Audio282756_ShowTrackInfoRunnable implements Runnable {
	final Audio282756 owner;
	final AudioItem item;
	
	Audio282756_ShowTrackInfoRunnable(Audio282756 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		// Hiding then showing restarts the progress indicator.
		owner.showTrackInfoProgress();
		owner.trackInfoTitle = item.title;			
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Content is generated only after all six fields are assigned, and showingTrackInfo is set
		// before dialog 2 is requested.
		owner.generateAndSetTrackInfoContent();
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);						
	}
}
