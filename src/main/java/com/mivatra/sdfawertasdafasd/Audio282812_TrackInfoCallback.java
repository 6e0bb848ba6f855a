/*
 * Applies a tag lookup for one item to the activity's track-info fields. It then refreshes the
 * view and opens dialog 2 once progress dialog 3 is removed. Title and description always come
 * from the item.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282812_TrackInfoCallback implements TrackInfoCallback
{
	final Audio282812 owner;
	final AudioItem item;

	Audio282812_TrackInfoCallback(Audio282812 activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.collapseRefreshAction();
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo clears artist, album and year to empty strings, so values from an
		// earlier track do not show.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, because this path has no stream data.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The view is refreshed from the fields set above, so this call has to come after them.
		this.owner.updateTrackInfoView();
		// The flag is set before showDialog(2) runs.
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
