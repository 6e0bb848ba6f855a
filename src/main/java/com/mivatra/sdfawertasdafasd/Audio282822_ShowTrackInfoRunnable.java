/*
 * Shows dialog 2 for an item without looked-up data. It closes dialog 3, stops the refresh
 * animation, refreshes the layout, sets title and description from the item, and blanks artist,
 * album, year and shoutcast.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282822_ShowTrackInfoRunnable implements Runnable {

	Audio282822_ShowTrackInfoRunnable(Audio282822 audio282822, AudioItem audioitem) {
		owner = audio282822;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.refreshTrackInfoLayout();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio282822 owner;
	final AudioItem item;
}
