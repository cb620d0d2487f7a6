package galnotro.brazil.radio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a track's tags from a file path or a remote address; the listener gets null if they can't be read. */
public class FileTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	public FileTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		// Made before the try so the finally releases it on every path, including a failed
		// setDataSource.
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			final String uri = uris[0];
			// setDataSource(String) takes only a file path; addresses go through the headers form
			if (uri.startsWith("http://") || uri.startsWith("https://"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return tags(retriever);
		} catch (RuntimeException e) {
			// An unreadable source or a bad address fails as a RuntimeException such as
			// IllegalArgumentException, so the listener gets null.
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfoLoaded(trackInfo);
	}

	/**
	 * Each tag is null when the source does not carry it.
	 */
	static TrackInfo tags(MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	/**
	 * Kept apart so the checked exception release() declares never reaches the task's callers.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing held is left to free
		}
	}
}
