/*
 * Links a metadata fetch to the item given at construction; a result is forwarded with that item
 * to showTrackInfo.
 */
package com.mivatra.sdfawertasdafasd;

/**
 * Callback for a track-info request. Only codes -3 and -1 keep the error text, and other failures
 * are ignored.
 */
final class Audio282756_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
	final Audio282756 owner;
	final AudioItem item;
	
	Audio282756_StreamInfoCallback(Audio282756 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		// A request for track info has completed
		owner.showTrackInfo(item, result);
	}

	/**
	 * No dialog is closed here; a -3 or -1 error overwrites any earlier lastBadHtml.
	 */
	@Override
	public final void onError(String error, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			owner.lastBadHtml = error;
			break;
		}
	}

}
