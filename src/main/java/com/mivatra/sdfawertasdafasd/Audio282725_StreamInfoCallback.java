/*
 * Relays stream metadata lookups for one item to Audio282725: a result goes to showTrackInfo with
 * the bound item, and some failures are kept in lastBadHtml.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282725_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
	final AudioItem item;
	final Audio282725 owner;

	Audio282725_StreamInfoCallback(Audio282725 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo trackResult) {
		this.owner.showTrackInfo(this.item, trackResult);
	}

	@Override
	public final void onError(String badHtml, int status) {
		// Only statuses -3 and -1 store badHtml on the owner. Every other status is ignored.
		switch (status) {
			case -3:
			case -1:
				this.owner.lastBadHtml = badHtml;
				return;
			default:
				return;
		}
	}
}
