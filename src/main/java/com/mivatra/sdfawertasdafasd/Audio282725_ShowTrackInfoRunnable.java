/*
 * Posted to show the track-info dialog for one item on Audio282725 when only the item's own title
 * and description are known. It closes the wait dialog (id 3), prepares the dialog and adapter
 * through owner methods, and opens dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282725_ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio282725 owner;

	Audio282725_ShowTrackInfoRunnable(Audio282725 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as the track-info callback, with artist, album and year left
		// blank. prepareTrackInfoDialog runs before the fields are set.
		this.owner.removeDialog(3);
		this.owner.hideRefreshMenu();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.setupAdapter();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
