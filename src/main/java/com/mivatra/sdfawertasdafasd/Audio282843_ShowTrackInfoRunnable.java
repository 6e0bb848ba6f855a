/*
 * Shows dialog id 2 on Audio282843 for one item that has no lookup data. Only the item's title and
 * description are filled, while artist, album, year and the shoutcast text are blanked.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282843_ShowTrackInfoRunnable implements Runnable {

	final Audio282843 audio;
	final AudioItem item;

	Audio282843_ShowTrackInfoRunnable(Audio282843 audio282843, AudioItem audioitem) {

		audio = audio282843;
		item = audioitem;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);
		audio.hideRefreshAction();
		// The dialog helpers on Audio282843 are static and take the activity as their argument.
		Audio282843.prepareTrackInfoDialog(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio282843.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
