/*
 * Replaces dialog 3 with dialog 2 for an item that has no looked-up details, taking only the title
 * and description from the item.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282740_ShowTrackInfoRunnable implements Runnable {
	private final Audio282740 audio;
	private final AudioItem item;

	Audio282740_ShowTrackInfoRunnable(final Audio282740 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshAction();
		// prepareTrackInfoDialog runs before the fields are set; refreshList runs after them.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
