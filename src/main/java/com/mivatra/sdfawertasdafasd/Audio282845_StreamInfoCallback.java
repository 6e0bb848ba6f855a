/*
 * Binds one AudioItem to the result of a MetadataFetchTask for Audio282845. onResult passes the
 * item and the fetched info to owner.showTrackInfo, and onError never opens a dialog.
 */
package com.mivatra.sdfawertasdafasd;

// ShoutCast info load callback
final class Audio282845_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
	
	final Audio282845 owner;
	final AudioItem item;
	
	Audio282845_StreamInfoCallback(Audio282845 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
    @Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
    	owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
	public final void onError(String html, int code) {
    	// Only codes -3 and -1 keep the page HTML on the activity. Other codes are ignored.
    	switch (code) {
    	case -3:
    	case -1:
    		owner.lastBadHtml = html;
    		break;				
    	}
    }
}
