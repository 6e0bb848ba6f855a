/*
 * Listener for a MetadataFetchTask on one AudioItem of Audio282847. A result is forwarded with the
 * bound item to audio.showTrackInfo, and an error never opens a dialog.
 */
package com.mivatra.sdfawertasdafasd;

final class Audio282847_StreamInfoCallback implements MetadataFetchTask.LoadCallback {

	private final Audio282847 audio;
	private final AudioItem item;

	Audio282847_StreamInfoCallback(Audio282847 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String errorString, int errorCode) {
		switch (errorCode) {
		// Only codes -3 and -1 keep the error text, in lastFailedHtml. Every other failure is
		// ignored.
		case -3:
		case -1:
			audio.lastFailedHtml = errorString;
			break;
		default:
			break;
		}				
	}		

}
