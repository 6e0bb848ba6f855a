/*
 * Carries a stream metadata outcome back to the activity for the item it was built with: a result
 * goes straight to showTrackInfo, while an error only records its message under two codes.
 */
package com.mivatra.sdfawertasdafasd;

// Receives the result of a shoutcast track info request
final class Audio282824_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
	final Audio282824 activity;
	final AudioItem item;
	
	Audio282824_StreamInfoCallback(Audio282824 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onResult(final ShoutcastInfo info) {
	  activity.showTrackInfo(item, info);
  }
	
	@Override
	public void onError(String message, int errorType) {
		// Only error types -3 and -1 keep the message in lastBadHtml. All others are ignored.
		switch (errorType) {
		case -3:
		case -1:
			activity.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
