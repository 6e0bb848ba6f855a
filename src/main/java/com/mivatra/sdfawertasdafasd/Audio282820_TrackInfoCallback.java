/*
 * Turns a track info lookup result into the owner's track info fields and shows dialog 2. Title
 * and description always come from the item, and artist, album and year come from infoOut when it
 * is present.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282820_TrackInfoCallback
	implements TrackInfoCallback
{

	final Audio282820 owner;
	final AudioItem item;

	Audio282820_TrackInfoCallback(Audio282820 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo infoOut)
	{
		// Dialog 3 is removed before dialog 2 is shown. A null infoOut leaves artist, album and
		// year empty. The shoutcast field is always cleared.
		owner.removeDialog(3);
		Audio282820.resetTrackInfoFields(owner);
		owner.trackInfoTitle = item.title;
		if (infoOut != null)
		{
			// The values are copied as given, so a non-null infoOut whose members are null passes
			// those nulls on.
			owner.trackInfoArtist = infoOut.artist;
			owner.trackInfoAlbum = infoOut.album;
			owner.trackInfoYear = infoOut.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio282820.prepareTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio282820.clearTrackInfoView(owner);
		owner.showDialog(2);
	}
}
