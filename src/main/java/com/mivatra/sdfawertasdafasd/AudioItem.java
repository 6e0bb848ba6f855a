/*
 * Holds the fields of one playlist track and carries them between screens and the service as a
 * Parcelable. Type.of maps track_types words onto a type, and the constructor derives filename
 * from the uri. isSameTrack compares by uri and type, because a parcel gives back a new object
 * each time.
 */
package com.mivatra.sdfawertasdafasd;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a packaged asset (uri relative to the playlist folder), a remote file
 * or a live stream (uri is a URL).
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of track. The key is the word the track_types arrays use for it.
	 */
	public enum Type {
		ASSET("asset"),
		REMOTE_FILE("remote"),
		LIVE_STREAM("stream");

		public final String key;

		Type(String key) {
			this.key = key;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * The type a track_types word names; an unknown word gives REMOTE_FILE for a URL and
		 * ASSET for anything else.
		 */
		public static Type of(String key, String uri) {
			for (Type type : values()) {
				if (type.key.equals(key)) {
					return type;
				}
			}
			// E.g. an unknown key with a uri containing "://" gives REMOTE_FILE, while
			// "music/a.mp3" or a null uri gives ASSET.
			return (uri != null && uri.contains("://")) ? REMOTE_FILE : ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.ASSET);

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public Type type;
	/** Last part of the uri. */
	public String filename;
	public String category;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes ASSET, so type is never null for items built here.
		this.type = (type != null) ? type : Type.ASSET;
		// Keeps what follows the last slash: "music/a.mp3" gives "a.mp3", and a uri with no slash
		// stays whole since lastIndexOf returns -1.
		this.filename = (uri != null) ? uri.substring(uri.lastIndexOf('/') + 1) : null;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		uri = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		// The type travels as its ordinal, so Type's constant order must match on both sides, and
		// this read order must stay that of writeToParcel.
		type = Type.values()[in.readInt()];
		filename = in.readString();
		category = in.readString();
	}

	/**
	 * The placeholder for "no item of this playlist"; it has no uri, so it matches no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A remote file, which may be downloaded or cached; never a live stream. */
	public boolean isDownloadable() {
		return type == Type.REMOTE_FILE;
	}

	/** Remote files and streams have a URL worth showing and sharing; assets do not. */
	public boolean hasShareableUri() {
		return type != Type.ASSET && uri != null;
	}

	/**
	 * Same uri and type. Items travel through parcels, so they are compared by value.
	 */
	public boolean isSameTrack(AudioItem other) {
		// A null uri on this side gives false even against another null uri.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeInt(type.ordinal());
		dest.writeString(filename);
		dest.writeString(category);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
