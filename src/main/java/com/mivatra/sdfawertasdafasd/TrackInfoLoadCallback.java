/*
 * Forwards a fetched result with its item to the activity's showTrackInfo; errors only record the
 * bad HTML.
 */
package com.mivatra.sdfawertasdafasd;

final class TrackInfoLoadCallback implements MetadataFetchTask.LoadCallback {
	
	final Audio282735 outer;
	final AudioItem item;
	
	TrackInfoLoadCallback(final Audio282735 aOuter, final AudioItem aItem) {
		outer = aOuter;
		item = aItem;
	}
	
	@Override
	public final void onResult(final ShoutcastInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String lastBadHtml, final int statusCode) {
		switch (statusCode) {
		// Only codes -3 and -1 store the HTML; any other code is ignored.
		case -3:
		case -1:
			outer.lastBadHtml = lastBadHtml;
			break;
		}		
	}
}
