/*
 * Fills an Audio282800's track-info fields from one AudioItem, updates the displays, then swaps
 * dialogs.
 */
package com.mivatra.sdfawertasdafasd;

final class ResetTrackRunnable
	implements Runnable
{
	final Audio282800 audio;

	final AudioItem  item;

	ResetTrackRunnable(Audio282800 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.updateCurrentTrackDisplay();
		audio.trackInfoTitle = item.title;
		// AudioItem supplies only title and description, so other tag fields are blanked rather
		// than left from the previous track.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
