package com.mivatra.sdfawertasdafasd;

/**
 * Fills the track info fields, then swaps the progress dialog for the track info dialog.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
		
	final Audio282735 outer;
	final AudioItem item;
	
	TrackInfoReadyCallback(final Audio282735 aOuter, final AudioItem aItem) {
		outer = aOuter;
		item = aItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is the progress dialog
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		// Title and description always come from the selected item
		outer.trackInfoTitle = item.title;
		// Without metadata the fields are blanked so values from an earlier track are not shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;					
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistView();
		outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
		// Dialog 2 is the track info dialog
		outer.showDialog(2);
	}

}
