package com.mivatra.sdfawertasdafasd;

/**
 * Shows dialog 2 with only the item's title and description, blanking the other fields. Unlike
 * $17, prepareTrackInfoDialog runs before the fields are set.
 */
final class Audio282828$18
	implements Runnable {

	Audio282828$18( Audio282828 instance
		, AudioItem a )
	{
		this.this$0 = instance;
		this.val$a = a;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.hideRefreshAction();
		this.this$0.prepareTrackInfoDialog();
		
		this.this$0.infoTitle = this.val$a.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$a.description;
		
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final Audio282828 this$0;
	final AudioItem val$a;
}
