/*
 * Parcelable value for one playable track, passed between the service and the screens in intents.
 * Playback identity is the uri plus the TrackType, through matches and areSame; title, description
 * and tag fields don't count. writeToParcel and CREATOR must keep the same field order.
 */
package com.galdevio.radio;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a live stream, a bundled asset, a local file or a remote file. */
public class AudioItem implements Parcelable {

	/** The kind of track, as the track_types arrays name it. */
	public enum TrackType {
		LIVE_STREAM,
		ASSET,
		LOCAL_FILE,
		REMOTE,
		FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * empty() always returns this one instance, so it can be compared by reference.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

	public String uri;
	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	public String date = "";
	/** Seconds; 0 when unknown. */
	public int duration;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The item that stands for no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are null or name the same track. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// For example, areSame(null, x) is false for a non-null x, and areSame(x, null) is false
		// through matches.
		return a == null ? b == null : a.matches(b);
	}

	/** Whether the other item is the same track: the same uri and kind. */
	public boolean matches(AudioItem other) {
		// Expects this item's uri to be non-null.
		return other != null && uri.equals(other.uri) && type == other.type;
	}

	/** Played from a URL: a stream or a file that can be downloaded and shared. */
	public boolean isRemote() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	public boolean isLiveStream() {
		return type.isLiveStream();
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isLocalFile() {
		return type == TrackType.LOCAL_FILE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(date);
		out.writeInt(duration);
		// The type goes as its enum name and is read back with valueOf, so a renamed constant
		// can't be read from a parcel written before.
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// uri, title and description are read in their written order; type is passed as null
			// and set last, after the other fields, as writeToParcel orders them.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
