package galnotro.brazil.radio;

/**
 * How a track is played by default (PodcastPreferences, key DEFAULT_PLAY_MODE, stored by name):
 * streamed from its address, or downloaded into the audio cache and played from there.
 */
public enum PlayerType {
	/**
	 * Stored by name, so renaming a constant makes an already saved default unreadable.
	 */
	STREAM,
	DOWNLOAD_AND_PLAY
}
