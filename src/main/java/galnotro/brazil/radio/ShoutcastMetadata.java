package galnotro.brazil.radio;

/** A stream's status as its server's status page tells it; empty() when it could not be had. */
public class ShoutcastMetadata {

	/**
	 * Status 0 and no listeners. Since callers test identity, a parsed page with the same values
	 * is still not taken for this one.
	 */
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	/**
	 * Package-private: results are built only within this package, and all fields are final.
	 */
	ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one shared empty result (callers compare it by identity). */
	public static ShoutcastMetadata empty() {
		return EMPTY;
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	/** 1 when the stream is up, 0 when it is down. */
	public int getStatus() {
		return status;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getBitrate() {
		return bitrate;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
