/*
 * Shows the track info dialog for an item using only the item's own data. It closes dialog 3,
 * resets and clears the owner's track info state, fills title and description, blanks the other
 * fields, and then shows dialog 2.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282820_ShowTrackInfoRunnable
	implements Runnable
{

	final Audio282820 owner;
	final AudioItem item;

	Audio282820_ShowTrackInfoRunnable(Audio282820 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This fills the same fields as a lookup would, but with no lookup: only the title and
		// description from item are kept.
		owner.removeDialog(3);
		Audio282820.resetTrackInfoFields(owner);
		Audio282820.clearTrackInfoView(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// This runs only after every field is assigned, so it sees the final title and
		// description.
		Audio282820.prepareTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
