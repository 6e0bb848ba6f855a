/*
 * Posted to the owner's thread to show track info from the item alone. It closes progress dialog
 * 3, blanks every looked-up field and opens dialog 2 with only the item's title and description.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282794_ShowTrackInfoRunnable implements Runnable {
	final Audio282794 owner;
	final AudioItem item;
	
	Audio282794_ShowTrackInfoRunnable(Audio282794 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.hideRefreshSpinner();
		this.owner.resetDialogState();
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		// The message is built from the fields set above, so it has to follow them.
		this.owner.makeTrackInfoMessage();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
