/*
 * Ends the wait on dialog 3 and opens dialog 2 for one item by assigning the owner's track info
 * fields directly.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Shows the track info dialog from the item's title and description only, with artist, album, year
 * and shoutcast cleared.
 */
final class Audio282731_ShowTrackInfoRunnable implements Runnable
{
   final Audio282731 audio;
   final AudioItem item;
   Audio282731_ShowTrackInfoRunnable(Audio282731 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      audio.hideRefreshAction();
      // prepareTrackInfoDialog runs before the fields are assigned here, whereas the callback path
      // calls it after them; refreshTrackList follows the assignments.
      audio.prepareTrackInfoDialog();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackList();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
