/*
 * Completion handler for a track info lookup on one AudioItem of Audio282843. It removes dialog id
 * 3 and hides the refresh action, then takes title and description from the item and artist, album
 * and year from the result. It blanks the shoutcast text, updates the views, sets showingTrackInfo
 * and finally shows dialog id 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282843_TrackInfoCallback implements TrackInfoCallback {

	final Audio282843 audio;
	final AudioItem item;

	Audio282843_TrackInfoCallback(Audio282843 audio282843, AudioItem audioitem) {

		audio = audio282843;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		// Fields are cleared first so nothing from an earlier item shows through.
		audio.removeDialog(3);
		audio.hideRefreshAction();

		audio.trackInfoTitle = item.title;

		if (info != null) {

			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {

			// Empty strings rather than null, so the views always get text.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// The shoutcast text is always cleared here, since this path has no stream metadata.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// The views are filled before the dialog is shown.
		Audio282843.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio282843.prepareTrackInfoDialog(audio);

		audio.showDialog(2);
	}
}
