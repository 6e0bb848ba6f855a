/*
 * Fills the owner's track info fields from a lookup result and shows dialog 2. Title and
 * description come from the item, while artist, album and year come from trackinfo or are empty
 * when it is null.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282822_TrackInfoCallback
		implements TrackInfoCallback {

	Audio282822_TrackInfoCallback(Audio282822 audio282822, AudioItem audioitem) {
		owner = audio282822;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields must be set before this call so the views show the new values.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// The layout is refreshed after the views are updated and just before dialog 2 opens,
		// which is the reverse of the order in Audio282822_ShowTrackInfoRunnable.
		owner.refreshTrackInfoLayout();
		owner.showDialog(2);
	}

	final Audio282822 owner;
	final AudioItem item;
}
