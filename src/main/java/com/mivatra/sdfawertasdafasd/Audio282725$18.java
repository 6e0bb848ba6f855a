package com.mivatra.sdfawertasdafasd;

final class Audio282725$18 implements Runnable {
	final AudioItem item;
	final Audio282725 this$0;

	Audio282725$18(Audio282725 owner, AudioItem item) {
		this.this$0 = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as the track-info callback, with artist, album and year left
		// blank. prepareTrackInfoDialog runs before the fields are set.
		this.this$0.removeDialog(3);
		this.this$0.hideRefreshMenu();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.setupAdapter();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
