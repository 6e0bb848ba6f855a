/*
 * Fills the owner's track info fields from a finished lookup for one item and then opens dialog 2;
 * a null result is handled, not rejected.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282740_TrackInfoCallback implements TrackInfoCallback {
	private final Audio282740 audio;
	private final AudioItem item;

	Audio282740_TrackInfoCallback(final Audio282740 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked so values from an earlier track
		// do not show.
		if (null != ti) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is cleared and the description is taken from the item whether or not ti is
		// null; ti supplies only artist, album and year.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Metrics are computed only after every field is set, and before the dialog is shown.
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
