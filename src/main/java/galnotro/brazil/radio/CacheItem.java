package galnotro.brazil.radio;

/** One entry of the audio cache map: the file a url is cached in, its state and flags. */
public class CacheItem {

	/** The download states, and the playback states the screens mark their rows with. */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Every url missing from the map gets this one shared object, so its fields must never be
	 * changed.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	String path = "";
	CacheState state = CacheState.NONE;
	boolean cached;
	int priority;
	int position;

	/** The item of a url that is not in the map: no path, state NONE, not cached. */
	public static CacheItem empty() {
		return EMPTY;
	}

	public CacheState getState() {
		return state;
	}

	public boolean isCached() {
		return cached;
	}
}
