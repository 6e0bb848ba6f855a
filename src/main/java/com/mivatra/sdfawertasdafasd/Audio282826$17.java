package com.mivatra.sdfawertasdafasd;

final class Audio282826$17 implements TrackInfoCallback
{
	final AudioItem val$item;

	Audio282826$17(Audio282826 p_audio, AudioItem p_item)
	{
		this$0 = p_audio;
		val$item = p_item;
	}

	@Override
	public void onTrackInfo(TrackInfo p_info)
	{
		// Fills the edit fields from the track info, or with blanks when none came back. The
		// description is always cleared and the category comes from the item.
		this$0.removeDialog(3);
		Audio282826.access$5100(this$0);
		this$0.editFilename = val$item.filename;
		if (p_info != null)
		{
			this$0.editTitle = p_info.title;
			this$0.editArtist = p_info.artist;
			this$0.editAlbum = p_info.album;
		}
		else
		{
			this$0.editTitle = "";
			this$0.editArtist = "";
			this$0.editAlbum = "";
		}
		this$0.editDescription = "";
		this$0.editCategory = val$item.category;
		Audio282826.access$4900(this$0);
		this$0.editing = true;
		Audio282826.access$5300(this$0);
		this$0.showDialog(2);
	}

	final Audio282826 this$0;
}
