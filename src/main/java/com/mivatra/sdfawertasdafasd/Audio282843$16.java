package com.mivatra.sdfawertasdafasd;

final class Audio282843$16 implements MetadataFetchTask.LoadCallback {

	final Audio282843 audio;
	final AudioItem val$item;

	Audio282843$16(Audio282843 audio282843, AudioItem audioitem) {
		audio = audio282843;
		val$item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {
		audio.showTrackInfo(val$item, shoutcastinfo);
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
