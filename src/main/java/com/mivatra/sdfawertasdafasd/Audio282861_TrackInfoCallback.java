/*
 * Handles the end of a track-info lookup for one item. It closes dialog 3, copies the item's title
 * and description and the result's artist, album and year into the owner's fields, and then opens
 * dialog 2 with showingTrackInfo set.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282861_TrackInfoCallback implements TrackInfoCallback {
	final Audio282861 owner;
	final AudioItem item;
	
	Audio282861_TrackInfoCallback(Audio282861 owner, AudioItem item) {
		this.owner=owner;
		this.item=item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Null track info clears artist, album and year, so values from an earlier track never
		// show. Dialog 3 is removed before dialog 2 opens.
		owner.removeDialog(3);
		owner.createTrackInfoDialog();
		owner.trackInfoTitle=item.title;
		if (trackInfo!=null) {
			owner.trackInfoArtist=trackInfo.artist;
			owner.trackInfoAlbum=trackInfo.album;
			owner.trackInfoYear=trackInfo.year;
		}
		else {
			owner.trackInfoArtist="";
			owner.trackInfoAlbum="";
			owner.trackInfoYear="";
		}
		// The shoutcast text is cleared on every call, whatever trackInfo holds.
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;
		owner.updateTrackInfoDialog();
		owner.showingTrackInfo=true;
		owner.updateWidgets();
		owner.showDialog(2);
	}
}
