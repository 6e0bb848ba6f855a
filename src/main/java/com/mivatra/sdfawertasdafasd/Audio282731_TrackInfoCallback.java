/*
 * Turns a finished lookup into the track info dialog by overwriting the owner's fields in place
 * and then requesting dialog 2, so all data reaches the dialog through shared fields on the owner,
 * not through arguments.
 */
package com.mivatra.sdfawertasdafasd;

/*
 * Receives the track info for an AudioItem (may be null). The track info,
 * together with the item's own title and description, is used to fill and
 * show the track info dialog.
 */
final class Audio282731_TrackInfoCallback implements TrackInfoCallback
{
   final Audio282731 audio;
   final AudioItem item;

   Audio282731_TrackInfoCallback(Audio282731 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      // Dialog 3 is removed before dialog 2 is shown with the new fields.
      audio.removeDialog(3);
      audio.hideRefreshAction();
      audio.trackInfoTitle = item.title;
      // A null trackInfo blanks artist, album and year, so no values remain from an earlier item.
      if (trackInfo != null)
      {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      }
      else
      {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      // Shoutcast is blanked even when trackInfo is present, and the description never comes from
      // trackInfo.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackList();
      audio.showingTrackInfo = true;
      // prepareTrackInfoDialog is called here after all fields and showingTrackInfo are set, just
      // before dialog 2 is shown.
      audio.prepareTrackInfoDialog();
      audio.showDialog(2);
   }
}
