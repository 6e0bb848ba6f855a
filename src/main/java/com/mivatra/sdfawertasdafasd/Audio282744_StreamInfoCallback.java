/*
 * Ties one item to a metadata fetch: a result is passed with that item to showTrackInfo, while an
 * error can only update lastBadHtml.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Load callback for a metadata fetch of one item.
 */
final class Audio282744_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
	final Audio282744 audio;
	final AudioItem item;
	
	Audio282744_StreamInfoCallback(Audio282744 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	/**
	 * Nothing is closed or shown on error; a later -3 or -1 overwrites the HTML stored earlier.
	 */
	@Override
	public final void onError(String badHtml, int errorCode) {
		final Audio282744 audio = this.audio;
		// Only error codes -3 and -1 keep the returned HTML. Other codes are ignored.
		switch (errorCode) {
		default:
			break;
		case -3:
		case -1:
			audio.lastBadHtml = badHtml;
			break;
		}
	}
}
