/*
 * Copies four tags out of a prepared MediaMetadataRetriever into final strings, so the retriever
 * can be released once the constructor returns.
 */
package com.mivatra.sdfawertasdafasd;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a track's file. A field is null when the file holds no such tag.
 */
public final class TrackInfo
{
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/** Reads the tags from a retriever whose data source is already set. */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		// The year stays the tag's raw text; no number is parsed from it.
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
