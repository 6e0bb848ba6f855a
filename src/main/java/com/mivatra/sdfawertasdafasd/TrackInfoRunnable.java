package com.mivatra.sdfawertasdafasd;

final class TrackInfoRunnable implements Runnable{
	final Audio282861 owner;
	final AudioItem item;
	
	TrackInfoRunnable(Audio282861 owner, AudioItem item) {
		this.owner=owner;
		this.item=item;
	}
	
	/**
	 * Fills the same fields as Audio282861_TrackInfoCallback but always with blank metadata, and
	 * updates widgets before setting them.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.createTrackInfoDialog();
		owner.updateWidgets();
		owner.trackInfoTitle=item.title;
		owner.trackInfoArtist="";
		owner.trackInfoAlbum="";
		owner.trackInfoYear="";
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;
		owner.updateTrackInfoDialog();
		owner.showingTrackInfo=true;
		owner.showDialog(2);
	}
}
