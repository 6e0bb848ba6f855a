/*
 * Passes a ShoutcastLoader result for one AudioItem back to its Audio282861 owner: loaded info
 * goes to updateTrackInfoWithShoutcastInfo, and for codes -3 and -1 the HTML is kept in
 * lastBadHtml.
 */
package com.mivatra.sdfawertasdafasd;

final class TrackLoadListener implements ShoutcastLoader.LoadCallback {
	final Audio282861 owner;
	final AudioItem item;
	
	TrackLoadListener(Audio282861 owner, AudioItem item) {
		this.owner=owner;
		this.item=item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) { owner.updateTrackInfoWithShoutcastInfo(item,shoutcastInfo); }
	
	@Override
	public final void onStatus(String html, int statusCode) {
		// The received text is kept for these two status codes only
		switch (statusCode) {
			case -3:
			case -1:
				owner.lastBadHtml=html;
				break;
			// Any other code leaves lastBadHtml at its previous value.
			default:
				break;
		}
	}
}
