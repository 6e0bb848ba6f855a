/*
 * Receives the tag lookup result for one item and copies it into Audio282724's track-info fields.
 * The title and description come from the item and the stream section is always cleared. It then
 * closes the wait dialog (id 3) and opens dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282724_TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio282724 owner;

	Audio282724_TrackInfoCallback(Audio282724 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.hideRefreshAction();
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track are not
		// shown.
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
		this.owner.refreshAdapter();
		// showingTrackInfo is set before showDialog(2), so the dialog sees it when it is created.
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
