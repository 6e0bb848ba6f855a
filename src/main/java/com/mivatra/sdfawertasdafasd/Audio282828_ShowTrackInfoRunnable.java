/*
 * Holds the owner and one item and acts only on the owner's info fields and dialogs;
 * hideRefreshAction stops the refresh indicator before dialog 2 is prepared.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Shows dialog 2 with only the item's title and description, blanking the other fields. Unlike
 * Audio282828_TrackInfoCallback, prepareTrackInfoDialog runs before the fields are set.
 */
final class Audio282828_ShowTrackInfoRunnable
	implements Runnable {

	Audio282828_ShowTrackInfoRunnable( Audio282828 instance
		, AudioItem item )
	{
		this.owner = instance;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.hideRefreshAction();
		this.owner.prepareTrackInfoDialog();
		
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoShoutcast = "";
		this.owner.infoDescription = this.item.description;
		
		this.owner.updateTrackInfoViews();
		// Set before showDialog(2) so the owner treats the dialog as showing track info.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

	final Audio282828 owner;
	final AudioItem item;
}
