package galnotro.brazil.radio;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then tells its callback on the main thread whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleted(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; false when the file is absent or could not be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the main thread, and not at all for a cancelled task.
		callback.onDeleted(result);
	}
}
