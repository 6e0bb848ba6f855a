/*
 * Runs when a track-info lookup for one item finishes; it removes the progress dialog, stops the
 * refresh animation, copies the result and item fields into the outer activity, then opens dialog
 * 2.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Fills the outer track fields from the bound item and the fetched info, then shows dialog 2.
 */
final class Audio282866_TrackInfoCallback implements TrackInfoCallback {
final Audio282866	outer;
final AudioItem		item;

Audio282866_TrackInfoCallback(Audio282866 owner, AudioItem item)
  {
    this.outer = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.stopRefreshAnimation();
    this.outer.trackTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blank.
    if (trackInfo != null)
    {
    	// Fields of a non-null result are copied as they are, without an empty-string fallback.
    	this.outer.trackArtist = trackInfo.artist;
    	this.outer.trackAlbum = trackInfo.album;
    	this.outer.trackYear = trackInfo.year;
    }
    else
    {
    	this.outer.trackArtist = "";
    	this.outer.trackAlbum = "";
    	this.outer.trackYear = "";
    }
    // The shoutcast field is blanked on every call, so stream details from a previous item do not
    // remain.
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    // Set before showDialog(2), so the dialog is never opened while this flag is false.
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
