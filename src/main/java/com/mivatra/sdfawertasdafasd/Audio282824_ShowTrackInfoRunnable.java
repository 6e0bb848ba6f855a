/*
 * Fills the activity's track info fields for an item without tag data, using its title and
 * description and blanks elsewhere, then shows dialog 2 after closing dialog 3 and stopping the
 * refresh animation.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282824_ShowTrackInfoRunnable implements Runnable{
	final Audio282824 activity;
	final AudioItem item;
	
	Audio282824_ShowTrackInfoRunnable(Audio282824 activity, AudioItem item){
		this.activity = activity;
		this.item = item;
	}
	
	@Override
  public void run() {
  	activity.removeDialog(3);	// waiting dialog
  	activity.stopRefreshAnimation();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);	// track info dialog
	}
}
