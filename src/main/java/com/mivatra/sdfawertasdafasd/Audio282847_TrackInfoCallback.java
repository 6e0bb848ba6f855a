/*
 * Completion handler for a file-info lookup on one AudioItem of Audio282847. It removes dialog id
 * 3, stops the refresh animation and writes the owner's trackInfo fields. It then calls
 * setButtonEnableStatus, sets showingTrackInfo, calls waiting and finally shows dialog id 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282847_TrackInfoCallback implements TrackInfoCallback {

	private final Audio282847 audio;
	private final AudioItem item;

	Audio282847_TrackInfoCallback(Audio282847 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();

		// Title and description always come from the item, whatever the lookup returned.
		audio.trackInfoTitle = item.title;

		// With no trackInfo the fields are blanked, so values from an earlier item are not shown.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";			
		}

		// Shoutcast text is always cleared, because this path has no stream metadata.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setButtonEnableStatus();

		audio.showingTrackInfo = true;
		// waiting runs here after the fields are set, whereas the no-result runnable calls it
		// before them.
		audio.waiting();
		audio.showDialog(2);
	}

}
