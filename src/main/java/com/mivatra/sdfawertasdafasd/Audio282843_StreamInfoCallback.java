/*
 * Metadata fetch listener for one AudioItem of Audio282843. A result is forwarded with the bound
 * item to audio.showTrackInfo, and an error never opens a dialog.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282843_StreamInfoCallback implements MetadataFetchTask.LoadCallback {

	final Audio282843 audio;
	final AudioItem item;

	Audio282843_StreamInfoCallback(Audio282843 audio282843, AudioItem audioitem) {
		audio = audio282843;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {
		audio.showTrackInfo(item, shoutcastinfo);
	}

	/**
	 * Only codes -3 and -1 keep the response in lastBadHtml. All other codes are ignored.
	 */
	@Override
	public final void onError(String response, int code) {
		switch (code) {
			case -3:
			case -1:
				audio.lastBadHtml = response;
				break;
			default:
				break;
		}
	}
}
