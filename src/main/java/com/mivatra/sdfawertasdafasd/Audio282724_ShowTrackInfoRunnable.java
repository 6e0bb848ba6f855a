/*
 * Posted to show the track-info dialog for one item on Audio282724 when only the item's own title
 * and description are known. It closes the wait dialog (id 3), prepares the dialog and adapter
 * through owner methods, and opens dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282724_ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio282724 owner;

	Audio282724_ShowTrackInfoRunnable(Audio282724 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Sets the same fields as the track-info callback, but artist, album and year are always
		// blank. Here prepareTrackInfoDialog runs before the fields are set.
		this.owner.removeDialog(3);
		this.owner.hideRefreshAction();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshAdapter();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
