/*
 * Applies a tag lookup result for one item to the owner: closes dialog 3, hides the refresh
 * indicator, fills the info fields, refreshes the views and shows dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282828_TrackInfoCallback
	implements TrackInfoCallback
{
	Audio282828_TrackInfoCallback( Audio282828 instance
		, AudioItem item )
	{
		this.owner = instance;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		this.owner.removeDialog(3);
		this.owner.hideRefreshAction();
		
		this.owner.infoTitle = this.item.title;
		// A null trackInfo blanks artist, album and year so values from a previously shown item do
		// not carry over. Title and description always come from the item.
		if( trackInfo != null )
		{
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoYear = trackInfo.year;
		}
		else
		{
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		// The shoutcast field is always blanked here, whatever the tags contain.
		this.owner.infoShoutcast = "";
		this.owner.infoDescription = this.item.description;
		
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// Prepared after the views are updated, the reverse of Audio282828_ShowTrackInfoRunnable.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}

	final Audio282828 owner;
	final AudioItem item;
}
