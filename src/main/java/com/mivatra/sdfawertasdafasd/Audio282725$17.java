package com.mivatra.sdfawertasdafasd;

final class Audio282725$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio282725 this$0;

	Audio282725$17(Audio282725 owner, AudioItem item) {
		this.this$0 = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.hideRefreshMenu();
		this.this$0.trackInfoTitle = this.item.title;
		// A null trackInfo clears artist, album and year, so details from a previous track do not
		// linger.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.setupAdapter();
		// showingTrackInfo is set before showDialog(2), so the dialog reads true when it is
		// created.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
