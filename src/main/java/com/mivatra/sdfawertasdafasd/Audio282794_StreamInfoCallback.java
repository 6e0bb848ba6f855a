/*
 * Relays a metadata fetch for one item back to its owner. A result goes to showTrackInfo together
 * with the item this callback was built for. An error only records the response, and only for two
 * codes.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282794_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
	final Audio282794 owner;
	final AudioItem item;
	
	Audio282794_StreamInfoCallback(Audio282794 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		// The item comes from this callback, not from the result, so each fetch keeps its own
		// item.
		this.owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int exceptionType) {
		// Keep the response only for these error codes
		switch (exceptionType) {
			case -3:
			case -1:
				// Any earlier stored response is overwritten. Other codes leave the previous value
				// in place.
				this.owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
