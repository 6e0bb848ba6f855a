/*
 * Writes the looked-up artist, album and year, along with the item's title and description, into
 * the owner's fields, then replaces dialog 3 with dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Shows the track info for one item once its details arrive.
 */
final class Audio282744_TrackInfoCallback implements TrackInfoCallback {
	final Audio282744 audio;
	final AudioItem item;
	
	Audio282744_TrackInfoCallback(Audio282744 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		final Audio282744 audio = this.audio;
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		// stopRefreshSpinner runs before any field is written, on both the null and the non-null
		// path.
		audio.stopRefreshSpinner();
		audio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty, so fields from an earlier item
		// never remain.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is blanked on every call; trackInfo never supplies it or the description.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Fields are refreshed from the values set above, then the view is reset and the dialog
		// shown.
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
