/*
 * Applies a tag lookup for one item to Audio282800's track-info fields. It then rebuilds the info
 * text, marks track info as showing and opens dialog 2 once progress dialog 3 is gone.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Title and description always come from item. Only artist, album and year come from the lookup.
 */
final class Audio282800_TrackInfoCallback implements TrackInfoCallback
{
	final Audio282800 audio;

	final AudioItem  item;

	Audio282800_TrackInfoCallback(Audio282800 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.trackInfoTitle = item.title;
		// A null result blanks the fields, so values from an earlier track are not shown.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared, whatever the lookup returned.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The text is rebuilt from the fields set above, so this call has to follow them.
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.updateCurrentTrackDisplay();
		audio.showDialog(2);
	}
}
