/*
 * Passes a fetched ShoutcastInfo with its item to the activity's showTrackInfo; on error it keeps
 * the bad HTML on the activity only for status -3 or -1.
 */
package com.mivatra.sdfawertasdafasd;

final class AudioItemCallback implements MetadataFetchTask.LoadCallback {
	
	final Audio282856 activity;
	final AudioItem item;
	
	AudioItemCallback(Audio282856 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
		
	}
	
	@Override
	public final void onError(String badHtml, int status) {
		switch (status) {
		case -3:
		case -1:
			activity.lastBadHtml = badHtml;
			break;
		}
	}
	
}
