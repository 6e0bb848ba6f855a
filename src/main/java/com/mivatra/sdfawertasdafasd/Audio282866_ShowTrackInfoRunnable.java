/*
 * Runnable bound to one activity and one item that replaces dialog 3 with dialog 2, filling the
 * track fields from the item's title and description only.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Fallback when no track info is fetched. It takes the same steps as the info callback, but leaves
 * artist, album, year and comment blank.
 */
final class Audio282866_ShowTrackInfoRunnable implements Runnable {
final Audio282866	outer;
final AudioItem		item;

Audio282866_ShowTrackInfoRunnable(Audio282866 owner, AudioItem item)
  {
    this.outer = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.stopRefreshAnimation();
    // Here prepareTrackInfoDialog runs before the fields are filled, not after as in the info callback.
    this.outer.prepareTrackInfoDialog();
    // Title and description are copied from the item as they are, so either may be null.
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
