package galnotro.brazil.radio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset opened by the caller (and closes it); the listener gets null if they can't be read. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read; any others passed are neither read nor closed.
		final AssetFileDescriptor afd = files[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return FileTrackInfoTask.tags(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws a RuntimeException on data it cannot read; that becomes the
			// null the listener is promised.
			return null;
		} finally {
			// The retriever is released and the descriptor closed on success and failure alike.
			FileTrackInfoTask.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfoLoaded(trackInfo);
	}
}
