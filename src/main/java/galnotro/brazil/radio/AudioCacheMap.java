/*
 * Keeps one cache record per url, in insertion order. Reads fall back to CacheItem.empty() for
 * unknown urls, while writes first create the record through item(). Status changes go to one
 * StatusListener, and only when the status really differs. The record layout is used twice, as a
 * data stream (write/read) and as a Parcel (writeToParcel/CREATOR), and each pair must keep the
 * same field order: url, path, state name, cached, priority, position.
 */
package galnotro.brazil.radio;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a map of url to CacheItem. It travels between AudioCacheService and
 * AudioCacheSaver/AudioCacheLoader as a Parcelable, and AudioCacheSaver/AudioCacheLoader write it to
 * and read it from a file.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {

	/** The map of no cache at all; AudioCacheService replaces it with a new one. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps insertion order, so write and writeToParcel emit records in the order
	 * their urls were first touched.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	private StatusListener statusListener;

	public AudioCacheMap() {
	}

	/**
	 * Creates and stores a record on first use, so a setter on a new url adds it to the map; the
	 * getters go through getItem instead and never add one.
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	/** The app's own folder on external storage, where the downloaded tracks are kept. */
	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/galnotro.brazil.radio/cache").getPath();
	}

	@Override
	public CacheItem getItem(String url) {
		final CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean hasItem(String url) {
		return items.containsKey(url);
	}

	@Override
	public boolean isCached(String url) {
		return getItem(url).cached;
	}

	@Override
	public void setCached(String url, boolean cached) {
		item(url).cached = cached;
	}

	@Override
	public void setPriority(String url, int priority) {
		item(url).priority = priority;
	}

	@Override
	public CacheItem.CacheState getStatus(String url) {
		return getItem(url).state;
	}

	@Override
	public void setStatus(String url, CacheItem.CacheState status) {
		final CacheItem item = item(url);
		// An unchanged status returns before the listener is called, so the listener hears only
		// real changes.
		if (item.state == status) return;
		item.state = status;
		if (statusListener != null) statusListener.onStatusChanged(url, status);
	}

	@Override
	public void setStatusAt(String url, int position, CacheItem.CacheState status) {
		// The position is stored before setStatus, so it is updated even when the status is
		// unchanged, and a listener that is called already sees the new position.
		item(url).position = position;
		setStatus(url, status);
	}

	@Override
	public void setPath(String url, String path) {
		item(url).path = path;
	}

	@Override
	public String getPath(String url) {
		return getItem(url).path;
	}

	@Override
	public String getTempPath(String url) {
		final String path = getPath(url);
		return path.length() > 0 ? path + ".tmp" : "";
	}

	/** The file is named after the url (its hash, then the name it ends in), numbered if taken. */
	@Override
	public String getTargetPath(String url) {
		// If hash_name is taken, the loop tries 1_hash_name, then 2_hash_name and so on, and
		// returns the first path with no file; nothing is created here.
		final String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
		File file = new File(getCacheDirectory(), name);
		for (int i = 1; file.exists(); i++)
			file = new File(getCacheDirectory(), i + "_" + name);
		return file.getPath();
	}

	@Override
	public void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}

	/** Writes the items to a cache file (AudioCacheSaver). */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.cached);
			out.writeInt(item.priority);
			out.writeInt(item.position);
		}
	}

	/** Reads a map written by write (AudioCacheLoader). */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		for (int n = in.readInt(); n > 0; n--) {
			// Records go through item(), so a url that appears twice ends up as one record holding
			// the later values; an unknown state name makes valueOf throw
			// IllegalArgumentException.
			final CacheItem item = map.item(in.readUTF());
			item.path = in.readUTF();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.priority = in.readInt();
			item.position = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeString(item.state.name());
			out.writeInt(item.cached ? 1 : 0);
			out.writeInt(item.priority);
			out.writeInt(item.position);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			// Mirrors read, except that cached travels as an int where any nonzero value means
			// true.
			for (int n = in.readInt(); n > 0; n--) {
				final CacheItem item = map.item(in.readString());
				item.path = in.readString();
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.cached = in.readInt() != 0;
				item.priority = in.readInt();
				item.position = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
