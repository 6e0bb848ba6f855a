/*
 * Metadata-load callback that hands a successful result, with its item, to showTrackInfo, and on
 * error stores the returned HTML for codes -1 and -3.
 */
package com.mivatra.sdfawertasdafasd;

final class TrackResultListener implements MetadataFetchTask.LoadCallback {

	final Audio282782 activity;
	final AudioItem item;

	TrackResultListener(Audio282782 audio, AudioItem item) {
		super();
        activity = audio;
        this.item = item;
    }
	
    @Override
    public final void onResult(ShoutcastInfo result) {
    	activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other error code passes through with no effect here.
        switch (errorCode) {
        	case -1:
        	case -3:
        		activity.lastBadHtml = html;
        	break;
        }
    }
    
}
