package com.mivatra.sdfawertasdafasd;

final class Audio282828$17
	implements TrackInfoCallback
{
	Audio282828$17( Audio282828 instance
		, AudioItem a )
	{
		this.this$0 = instance;
		this.val$a = a;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		this.this$0.removeDialog(3);
		this.this$0.hideRefreshAction();
		
		this.this$0.infoTitle = this.val$a.title;
		// A null trackInfo blanks artist, album and year so values from a previously shown item do
		// not carry over. Title and description always come from the item.
		if( trackInfo != null )
		{
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoYear = trackInfo.year;
		}
		else
		{
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$a.description;
		
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}

	final Audio282828 this$0;
	final AudioItem val$a;
}
