package com.mivatra.sdfawertasdafasd;

final class Audio282724$18 implements Runnable {
	final AudioItem item;
	final Audio282724 this$0;

	Audio282724$18(Audio282724 owner, AudioItem item) {
		this.this$0 = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Sets the same fields as the track-info callback, but artist, album and year are always
		// blank. Here prepareTrackInfoDialog runs before the fields are set.
		this.this$0.removeDialog(3);
		this.this$0.hideRefreshAction();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.refreshAdapter();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
