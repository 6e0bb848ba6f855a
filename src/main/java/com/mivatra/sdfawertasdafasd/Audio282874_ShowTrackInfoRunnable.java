/*
 * When run, fills owner's track-info fields from the captured item alone and shows dialog 2;
 * artist, album, year and Shoutcast are written as empty strings.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282874_ShowTrackInfoRunnable
		implements Runnable
{
	final Audio282874 owner;
	final AudioItem item;
	
	Audio282874_ShowTrackInfoRunnable(Audio282874 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// This shows dialog 2 with only the item's title and description, and clears the other
		// track fields. The progress widget is dismissed and then shown again.
		owner.removeDialog(3);
		owner.dismissTrackInfoProgressWidget();
		owner.showTrackInfoProgressWidget();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after all six fields are written, so anything it reads from them already holds this
		// item's values.
		owner.updateTrackInfoUrl();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
