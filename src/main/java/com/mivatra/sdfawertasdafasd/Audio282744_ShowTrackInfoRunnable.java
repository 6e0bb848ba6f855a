/*
 * Closes dialog 3 and opens dialog 2 for an item with no looked-up details, reading the owner once
 * into a local and writing every track info field itself.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio282744_ShowTrackInfoRunnable implements Runnable {
	final Audio282744 audio;
	final AudioItem item;
	
	Audio282744_ShowTrackInfoRunnable(Audio282744 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		final Audio282744 audio = this.audio;
		audio.removeDialog(3);
		// Here the dialog is discarded before the fields are filled, and showDialog then
		// builds it with the new values.
		audio.stopRefreshSpinner();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// refreshList runs only after all six fields are assigned, and showingTrackInfo is set
		// just before the dialog is requested.
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
