/*
 * Closes the progress dialog, fills the activity's track info fields from one item and opens the
 * track info dialog.
 */
package com.mivatra.sdfawertasdafasd;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio282735 outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio282735 aOuter, final AudioItem aItem) {
		outer = aOuter;
		item = aItem;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the progress dialog
		outer.removeDialog(3);
		outer.stopRefreshAnimation();	
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		// Artist, album, year and the Shoutcast field are blanked so values left from an earlier
		// track are not shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistView();
		outer.showingTrackInfo = true;
		// Dialog 2 is the track info dialog
		outer.showDialog(2);
	}
}
