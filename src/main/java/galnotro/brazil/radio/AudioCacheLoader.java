package galnotro.brazil.radio;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from a file of the app's files folder (extra FILENAME) written by
 * AudioCacheSaver, and broadcasts LOADED with the file name and the map (extra AUDIO_CACHE), or
 * CANCELLED or ERROR with the file name. A file not saved yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {

	/** Set when the service is stopped while it reads: the map read is then not handed on. */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		// The name given to the worker thread.
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy, so a read still running sees it when it finishes.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("galnotro.brazil.radio.extra.FILENAME");
		// With no file name there is nothing to read. ERROR still goes out, carrying the name as
		// given (possibly null), so a waiting sender hears back.
		if (filename == null || filename.length() == 0) {
			broadcast("galnotro.brazil.radio.AudioCacheLoader.broadcast.ERROR", filename, null);
			return;
		}
		final File file = getFileStreamPath(filename);
		AudioCacheMap map = new AudioCacheMap();
		try {
			// A file not there is not an error: the empty map made above goes out as LOADED.
			if (file.exists()) {
				final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				try {
					map = AudioCacheMap.read(in);
				} finally {
					// Closed in finally so a read that fails part way does not leave the file
					// open.
					in.close();
				}
			}
		} catch (IOException e) {
			// A file that ends early or can't be opened gives ERROR, not an empty map.
			e.printStackTrace();
			broadcast("galnotro.brazil.radio.AudioCacheLoader.broadcast.ERROR", filename, null);
			return;
		}
		// Cancelling never stops the read itself, only which broadcast goes out.
		if (cancelled)
			broadcast("galnotro.brazil.radio.AudioCacheLoader.broadcast.CANCELLED", filename, null);
		else
			broadcast("galnotro.brazil.radio.AudioCacheLoader.broadcast.LOADED", filename, map);
	}

	private void broadcast(String action, String filename, AudioCacheMap map) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("galnotro.brazil.radio.extra.FILENAME", filename);
		if (map != null) intent.putExtra("galnotro.brazil.radio.extra.AUDIO_CACHE", map);
		sendBroadcast(intent);
	}
}
