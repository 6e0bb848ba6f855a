/*
 * Binds a metadata fetch to one Audio282822 owner and one item. A fetched ShoutcastInfo is passed
 * with that fixed item to owner.showTrackInfo, and errors only reach the owner for two error
 * types.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Routes results of a track result fetch to the owning Audio282822 for the given item.
 */
final class Audio282822_StreamInfoCallback
		implements MetadataFetchTask.LoadCallback {

	Audio282822_StreamInfoCallback(Audio282822 audio282822, AudioItem audioitem) {
		owner = audio282822;
		item = audioitem;
	}

	@Override
	public final void onError(String url, int errorType) {
		// Only error types -1 and -3 record the url in lastBadHtml. Other errors are ignored.
		switch (errorType) {
		case -1:
		case -3:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	final Audio282822 owner;
	final AudioItem item;
}
