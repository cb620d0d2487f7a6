package galnotro.brazil.radio;

import java.util.Locale;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address (a network address, or a file name in the playlist's
 * asset folder), title, description and track type, and the tags an expanded playlist gives.
 */
public class AudioItem implements Parcelable {

	/** What a track is; the track type arrays hold these names in lower case. */
	public enum TrackType {
		/** a live stream at a network address */
		STREAM,
		/** a recorded file at a network address */
		FILE,
		/** a file packed in the app's assets, under the playlist's folder */
		ASSET;

		public boolean isStream() {
			return this == STREAM;
		}

		/** Reads a name from a track type array ("stream", "file", "asset"). */
		public static TrackType parse(String name) {
			// Surrounding spaces and case are ignored: " Stream " gives STREAM. An unknown name
			// throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * A FILE item with an empty address. Sameness goes by address alone, so any item with an empty
	 * address is the same track as this one.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType trackType;
	private final String artist;
	private final String album;
	private final String year;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this(uri, title, description, trackType, "", "", "");
	}

	public AudioItem(String uri, String title, String description, TrackType trackType, String artist, String album, String year) {
		// Null strings become empty, so the string getters never return null and isSameAs needs no
		// null check. Only trackType can stay null.
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.trackType = trackType;
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}

	/** The one shared item that stands for "no item". */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are null, or both are the same track. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// a == b covers both null and the same object. Otherwise a must be non-null, and isSameAs
		// rejects a null b.
		return a == b || (a != null && a.isSameAs(b));
	}

	/** The same track: the same address. */
	public boolean isSameAs(AudioItem other) {
		// Only the address counts: two items with different titles and the same address are the
		// same track.
		return other != null && uri.equals(other.uri);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public TrackType getTrackType() {
		return trackType;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** The address is on the network (scheme://...), so it is worth passing on when sharing. */
	public boolean isRemote() {
		// indexOf > 0 needs at least one character before "://", so "://x" is not remote. An asset
		// is never remote, whatever its address.
		return !isAsset() && uri.indexOf("://") > 0;
	}

	/** The address can be fetched over HTTP. */
	public boolean isDownloadable() {
		String u = uri.toLowerCase(Locale.US);
		return !isAsset() && (u.startsWith("http://") || u.startsWith("https://"));
	}

	@Override
	public String toString() {
		// An item without a title shows its address.
		return title.length() > 0 ? title : uri;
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
		// A null track type is written as a null string and read back as null.
		out.writeString(trackType != null ? trackType.name() : null);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String type = in.readString();
			// Read in the order writeToParcel wrote them; the constructor turns null strings into
			// empty ones.
			return new AudioItem(uri, title, description, type != null ? TrackType.valueOf(type) : null,
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
