package com.mivatra.sdfawertasdafasd;

// ShoutCast info load callback
final class Audio282845$16 implements MetadataFetchTask.LoadCallback {
	
	final Audio282845 this$0;
	final AudioItem val$a;
	
	Audio282845$16(Audio282845 activity, AudioItem audioItem) {
		this$0 = activity;
		val$a = audioItem;
	}
	
    @Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
    	this$0.showTrackInfo(val$a, shoutcastInfo);
    }

    @Override
	public final void onError(String html, int code) {
    	// Only codes -3 and -1 keep the page HTML on the activity. Other codes are ignored.
    	switch (code) {
    	case -3:
    	case -1:
    		this$0.lastBadHtml = html;
    		break;				
    	}
    }
}
