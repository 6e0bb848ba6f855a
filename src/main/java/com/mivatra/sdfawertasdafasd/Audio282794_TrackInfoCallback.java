/*
 * Turns a tag lookup for one item into the owner's track-info fields and opens dialog 2 after
 * removing progress dialog 3. Title and description always come from the item. A null lookup
 * blanks artist, album and year so no earlier track's values remain.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282794_TrackInfoCallback implements TrackInfoCallback {
	final Audio282794 owner;
	final AudioItem item;
	
	Audio282794_TrackInfoCallback(Audio282794 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.hideRefreshSpinner();
		this.owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// This path never has stream data, so the Shoutcast field is always emptied.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		// The message is built from the fields set above, so this call must come after them.
		this.owner.makeTrackInfoMessage();
		this.owner.showingTrackInfo = true;
		this.owner.resetDialogState();
		this.owner.showDialog(2);
	}
}
