package galnotro.brazil.radio;

/**
 * The audio cache map's contract (the name is the one its callers use): per url, the cached file's
 * path, its state and its cached flag. Implemented by AudioCacheMap and, by passing each call on to
 * its map, by AudioCacheService.
 */
public interface PlaylistLoader {

	/** Told of every change of an item's state. */
	interface StatusListener {
		void onStatusChanged(String url, CacheItem.CacheState status);
	}

	String getCacheDirectory();

	/** The item of the url, or the empty item when the url is not in the map. */
	CacheItem getItem(String url);

	/**
	 * Unlike getItem, which answers an absent url with the empty item, this tells absent from
	 * present.
	 */
	boolean hasItem(String url);

	/** Whether the url's file is in the cache (the flag set by setCached). */
	boolean isCached(String url);

	/** Sets the url's cached flag: true once its file is downloaded, false once it is dropped. */
	void setCached(String url, boolean cached);

	void setPriority(String url, int priority);

	/** The url's state, NONE when the url is not in the map. */
	CacheItem.CacheState getStatus(String url);

	/** Sets the url's state, adding the url to the map if it is not there yet. */
	void setStatus(String url, CacheItem.CacheState status);

	/** Sets the url's state together with the position it was reached at. */
	void setStatusAt(String url, int position, CacheItem.CacheState status);

	/**
	 * getPath and getTempPath follow from the path set here; until one is set both are empty.
	 */
	void setPath(String url, String path);

	/** The url's file path, empty when it has none. */
	String getPath(String url);

	/** The path the url's file is written to before it is complete, empty when it has no path. */
	String getTempPath(String url);

	/** A new path in the cache directory, not taken by any file yet, for the url's download. */
	String getTargetPath(String url);

	/**
	 * The listener is told of each state change made through setStatus and setStatusAt.
	 */
	void setStatusListener(StatusListener listener);
}
