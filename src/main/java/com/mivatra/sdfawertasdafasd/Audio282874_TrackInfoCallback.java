/*
 * Handles the answer of a track-info lookup for one item by closing dialog 3, writing owner's six
 * track-info fields and showing dialog 2. Title and description always come from the captured
 * item, while artist, album and year come from the lookup when it returned one.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282874_TrackInfoCallback
		implements TrackInfoCallback
{
	final Audio282874 owner;
	final AudioItem item;
	
	Audio282874_TrackInfoCallback(Audio282874 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and
		// year are blank, and the Shoutcast field is always cleared.
		owner.removeDialog(3);
		owner.dismissTrackInfoProgressWidget();
		
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoUrl();
		owner.showingTrackInfo = true;
		owner.showTrackInfoProgressWidget();
		owner.showDialog(2);
	}
}
