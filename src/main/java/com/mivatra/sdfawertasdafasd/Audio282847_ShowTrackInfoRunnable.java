/*
 * Opens dialog id 2 on Audio282847 for one item that has no lookup result. It removes dialog id 3,
 * stops the refresh animation and calls waiting, then writes the owner's trackInfo fields. After
 * that it calls setButtonEnableStatus and sets showingTrackInfo before the dialog is shown.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282847_ShowTrackInfoRunnable implements Runnable {

	private final Audio282847 audio;
	private final AudioItem item;

	Audio282847_ShowTrackInfoRunnable(Audio282847 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.waiting();

		// Same result as a lookup that returned nothing: only the item's own title and description
		// are filled in.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		// Every lookup field is blanked, so values from an earlier item are not shown.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setButtonEnableStatus();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
