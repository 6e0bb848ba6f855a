/*
 * Receives the tag lookup result for one item and copies it into Audio282725's track-info fields.
 * The title and description come from the item and the stream section is always cleared. It then
 * closes the wait dialog (id 3) and opens dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282725_TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio282725 owner;

	Audio282725_TrackInfoCallback(Audio282725 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.hideRefreshMenu();
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo clears artist, album and year, so details from a previous track do not
		// linger.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.setupAdapter();
		// showingTrackInfo is set before showDialog(2), so the dialog reads true when it is
		// created.
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
