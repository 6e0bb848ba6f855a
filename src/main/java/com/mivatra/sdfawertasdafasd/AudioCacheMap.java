/*
 * Keeps per-uri cache entries and lets a downloader record progress, state, file path and the
 * downloaded flag for each uri. Setters create the entry on first use through entry. Getters fall
 * back to an unstored CacheItem.empty(), so reading never grows the map. Only state changes reach
 * the listener. writeTo and writeToParcel write the same fields in the same order that readFrom
 * and CREATOR read them, so the four must change together.
 */
package com.mivatra.sdfawertasdafasd;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: a CacheItem per track URI. It travels as a parcelable extra to the saver
 * and back from the loader; the listener is not part of it.
 */
public class AudioCacheMap implements CacheSession, Parcelable {
	
	/**
	 * Shared placeholder, compared by identity and never written to.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	/**
	 * Insertion order is kept, so the file and the parcel list entries in the order they were
	 * first touched.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * Not written to files or parcels, so a map from the loader or an intent has none until
	 * setListener is called.
	 */
	private CacheListener listener;
	
	public AudioCacheMap() {
	}
	
	/**
	 * Returns the entry for the uri, creating it if there is none yet.
	 */
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		
		return item;
	}
	
	private void changeState(String fromUri, CacheItem.CacheState status) {
		CacheItem item = entry(fromUri);
		// An equal state is skipped, so repeating a state fires the listener once, and
		// progress-only updates never fire it.
		if (item.state != status) {
			item.state = status;
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	}
	
	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item != null) {
			return item;
		}
		
		// The empty item is not stored, so hasItem stays false after a read of an unknown uri.
		return CacheItem.empty();
	}
	
	/**
	 * The app's own folder on external storage.
	 */
	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivatra.sdfawertasdafasd/files/audio").getPath();
	}
	
	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void setProgress(String fromUri, int progress) {
		entry(fromUri).progress = progress;
	}
	
	@Override
	public void setItemStatus(String fromUri, int progress, CacheItem.CacheState status) {
		entry(fromUri).progress = progress;
		changeState(fromUri, status);
	}
	
	@Override
	public void setStatus(String fromUri, CacheItem.CacheState status) {
		changeState(fromUri, status);
	}
	
	@Override
	public void setFilePath(String fromUri, String filePath) {
		entry(fromUri).filePath = filePath;
	}
	
	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		entry(fromUri).downloaded = downloaded;
	}
	
	@Override
	public boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}
	
	/**
	 * True when the entry is marked downloaded; whether its file is still there is not checked.
	 */
	@Override
	public boolean isCached(String fromUri) {
		return getItem(fromUri).downloaded;
	}
	
	@Override
	public CacheItem.CacheState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}
	
	@Override
	public String getFilePath(String uri) {
		return getItem(uri).filePath;
	}
	
	@Override
	public String getFileName(String uri) {
		return new File(getFilePath(uri)).getName();
	}
	
	/**
	 * The same uri always gets the same path: a hash of the whole uri, then its last path segment
	 * with only safe characters kept.
	 */
	@Override
	public String generateFilePath(String fromUri) {
		// For a uri whose last segment is "my song.mp3", the name is the hex hash, an underscore,
		// then "my_song.mp3". A uri with no path segment, or one that cleans to empty, keeps only
		// the hash.
		String fileName = Integer.toHexString(fromUri.hashCode());
		String segment = Uri.parse(fromUri).getLastPathSegment();
		if (segment != null) {
			// Every character other than letters, digits, dot, underscore and hyphen becomes an
			// underscore, e.g. "a b&c.mp3" gives "a_b_c.mp3".
			segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
			if (segment.length() > 0) {
				fileName = fileName + "_" + segment;
			}
		}
		
		return new File(getCacheDirectory(), fileName).getPath();
	}
	
	/**
	 * Writes the entries, as the saver keeps them in the index file.
	 */
	final void writeTo(DataOutputStream out) throws IOException {
		// The count comes first so readFrom knows how many records follow; each record is uri,
		// downloaded, state name, progress and file path.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeUTF(item.filePath);
		}
	}
	
	/**
	 * Reads a map written by writeTo.
	 */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// A uri repeated in the file reuses one entry, so the later record wins.
			CacheItem item = map.entry(in.readUTF());
			item.downloaded = in.readBoolean();
			// valueOf throws IllegalArgumentException for a name that is not a CacheState, which
			// the loader turns into ERROR.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.filePath = in.readUTF();
		}
		
		return map;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.state.name());
			dest.writeInt(item.progress);
			dest.writeString(item.filePath);
		}
	}
	
	/**
	 * Reads the fields in writeToParcel's order; the map it returns has no listener.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = map.entry(source.readString());
				item.downloaded = source.readInt() != 0;
				item.state = CacheItem.CacheState.valueOf(source.readString());
				item.progress = source.readInt();
				item.filePath = source.readString();
			}
			
			return map;
		}
		
		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
