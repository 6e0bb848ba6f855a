/*
 * Relays a metadata fetch for a fixed item back to the owner: a result goes to showTrackInfo, and
 * an error can only record HTML.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282740_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
	private final Audio282740 audio;
	private final AudioItem item;
	
	Audio282740_StreamInfoCallback(final Audio282740 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	/**
	 * The error path neither closes dialog 3 nor shows a message.
	 */
	@Override
	public final void onError(final String html, final int response) {
		// Only response codes -3 and -1 keep the returned HTML in lastHtml. Other errors are
		// ignored.
		switch (response) {
		case -3:
		case -1:
			audio.lastHtml = html;
			break;
		default:
			break;
		}
	}
}
