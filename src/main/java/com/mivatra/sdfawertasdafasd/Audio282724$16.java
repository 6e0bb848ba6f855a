package com.mivatra.sdfawertasdafasd;

final class Audio282724$16 implements MetadataFetchTask.LoadCallback {
	final AudioItem item;
	final Audio282724 this$0;

	Audio282724$16(Audio282724 owner, AudioItem item) {
		this.this$0 = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo trackResult) {
		this.this$0.showTrackInfo(this.item, trackResult);
	}

	@Override
	public final void onError(String badHtml, int status) {
		// Only statuses -3 and -1 store badHtml on the owner. Every other status is dropped.
		switch (status) {
			case -3:
			case -1:
				this.this$0.lastBadHtml = badHtml;
				return;
			default:
				return;
		}
	}
}
