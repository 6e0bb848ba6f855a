package com.mivatra.sdfawertasdafasd;

final class Audio282843$18 implements Runnable {

	final Audio282843 audio;
	final AudioItem val$item;

	Audio282843$18(Audio282843 audio282843, AudioItem audioitem) {

		audio = audio282843;
		val$item = audioitem;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);
		audio.hideRefreshAction();
		Audio282843.prepareTrackInfoDialog(audio);

		audio.trackInfoTitle = val$item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = val$item.description;

		Audio282843.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
