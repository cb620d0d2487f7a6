package galnotro.brazil.radio;

/** Receives the tags read by FileTrackInfoTask or AssetInfoTask (null when they could not be read). */
public interface TrackInfoListener {

	/**
	 * Called with null on failure, so tags must be checked before use.
	 */
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
