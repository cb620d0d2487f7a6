package galnotro.brazil.radio;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map (extra AUDIO_CACHE) to a file of the app's files folder (extra
 * FILENAME) and broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

	/** Set when the service is stopped while it writes: the file written is then not kept. */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy, so a write still running sees it once it has closed the
		// file.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("galnotro.brazil.radio.extra.FILENAME");
		final AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("galnotro.brazil.radio.extra.AUDIO_CACHE");
		// A missing name or map is an error: nothing is written and the file saved before is not
		// touched.
		if (filename == null || filename.length() == 0 || map == null) {
			broadcast("galnotro.brazil.radio.AudioCacheSaver.broadcast.ERROR", filename);
			return;
		}
		// Written beside the file first, so that the file saved before stays whole until the new one is.
		final File temp = getFileStreamPath(filename + ".tmp");
		try {
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			try {
				map.write(out);
			} finally {
				// Closed before the rename, so the file renamed holds every byte written.
				out.close();
			}
			// On cancel the temp file is dropped and the last saved file stays as it was. renameTo
			// reports failure by returning false, not by throwing, so that case goes out as ERROR
			// below.
			if (cancelled) {
				temp.delete();
				broadcast("galnotro.brazil.radio.AudioCacheSaver.broadcast.CANCELLED", filename);
			} else if (temp.renameTo(getFileStreamPath(filename))) {
				broadcast("galnotro.brazil.radio.AudioCacheSaver.broadcast.SAVED", filename);
			} else {
				broadcast("galnotro.brazil.radio.AudioCacheSaver.broadcast.ERROR", filename);
			}
		} catch (IOException e) {
			// Only the temp file was being written, so the file saved before is untouched.
			e.printStackTrace();
			broadcast("galnotro.brazil.radio.AudioCacheSaver.broadcast.ERROR", filename);
		}
	}

	private void broadcast(String action, String filename) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("galnotro.brazil.radio.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
}
