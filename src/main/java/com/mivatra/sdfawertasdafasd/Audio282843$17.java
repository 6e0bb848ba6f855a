package com.mivatra.sdfawertasdafasd;

final class Audio282843$17 implements TrackInfoCallback {

	final Audio282843 audio;
	final AudioItem val$item;

	Audio282843$17(Audio282843 audio282843, AudioItem audioitem) {

		audio = audio282843;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		// Fields are cleared first so nothing from an earlier item shows through.
		audio.removeDialog(3);
		audio.hideRefreshAction();

		audio.trackInfoTitle = val$item.title;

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

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = val$item.description;

		// The views are filled before the dialog is shown.
		Audio282843.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio282843.prepareTrackInfoDialog(audio);

		audio.showDialog(2);
	}
}
