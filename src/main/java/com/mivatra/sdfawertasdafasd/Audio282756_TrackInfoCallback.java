/*
 * Writes a finished lookup for one item into the owner's fields and opens dialog 2; the title and
 * description always come from the item.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282756_TrackInfoCallback implements TrackInfoCallback {
	final Audio282756 owner;
	final AudioItem item;
	
	Audio282756_TrackInfoCallback(Audio282756 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.trackInfoTitle = item.title;			
		// A null info blanks artist, album and year so that no earlier item's values remain;
		// shoutcast is blanked on both paths.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;				
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.generateAndSetTrackInfoContent();
		owner.showingTrackInfo = true;
		
		// Progress is shown again only after the content has been generated.
		owner.showTrackInfoProgress();
		owner.showDialog(2);													
	}
}
