/*
 * Completion handler for a track info lookup on one AudioItem of Audio282855. It merges the item's
 * title and description with the lookup's artist, album and year into the owner's trackInfo fields
 * and blanks the shoutcast text. It then calls fetchTrackArtwork and clearButtons and sets
 * showingTrackInfo.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282855_TrackInfoCallback implements TrackInfoCallback {
    
    final AudioItem item;
    final Audio282855 owner;

    Audio282855_TrackInfoCallback(Audio282855 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        
        // Dialog 3 is removed first. If info is null, artist, album and year become empty strings,
        // and all fields are filled before showDialog(2), which is called last.
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        // The shoutcast text is cleared even when info is present, since this lookup carries no
        // stream metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fetchTrackArtwork();
        owner.showingTrackInfo = true;
        // Here clearButtons runs after the fields are filled, whereas the no-result runnable calls
        // it before setting them.
        owner.clearButtons();
        owner.showDialog(2);
    }
    
}
