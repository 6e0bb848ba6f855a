/*
 * Posted to the activity's thread to open dialog 2 from the item alone. It first closes progress
 * dialog 3 and collapses the refresh action.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282812_ShowTrackInfoRunnable implements Runnable
{
	final Audio282812 owner;
	final AudioItem item;

	Audio282812_ShowTrackInfoRunnable(Audio282812 activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same display as the track-info callback but with no track data. Only the title and
		// description come from item.
		this.owner.removeDialog(3);
		this.owner.collapseRefreshAction();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The view is updated from the fields set above, so it has to follow them.
		this.owner.updateTrackInfoView();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
