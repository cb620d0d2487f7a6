/*
 * Downloads one URL per queued intent into a file or directory and reports each stage through
 * broadcasts: started, progress, complete, cancelled and error. Cancel intents are handled in
 * onStartCommand on the main thread, while downloads run one at a time in onHandleIntent on the
 * worker thread. The two threads share sourceUri, the cancelled flag and the current listener. The
 * listener sends progress and hands the cancel flag back to HttpFetcher, and a full Wi-Fi lock is
 * held while the transfer runs.
 */
package galnotro.brazil.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Written on the main thread in onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile; holds the URL of the download in progress.
	 */
	private volatile String sourceUri;
	private volatile boolean cancelled;
	/**
	 * Replaced for each download in downloadFile; the cancel paths set its own flag so progress
	 * reporting stops.
	 */
	DownloadProgressListener listener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent
						.getStringExtra(Extras.FROM_URI);
				// A cancel with no FROM_URI stops whatever is running; one with a URI stops only a
				// matching download. An empty URI matches nothing, so the intent is ignored.
				if (fromUri == null
						|| (fromUri.length() > 0 && fromUri
								.equals(sourceUri))) {
					// The flag is set without any check that a download is running; the next
					// download resets it, so later queued intents are not cancelled too.
					cancelled = true;
					if (listener != null)
						listener.cancelled = true;
					sendCancelled(sourceUri);
					stopSelf();
				}
			}
		}
		// Passing a cancel intent to super also queues it for onHandleIntent, which skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents also arrive here through the queue; their work was already done in
		// onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Cleared for each download so a cancel aimed at an earlier one does not carry over.
		cancelled = false;
		sourceUri = intent.getStringExtra(Extras.FROM_URI);
		final String destinationFilePath = intent
				.getStringExtra(Extras.TO_PATH);
		final String acceptsHeader = intent
				.getStringExtra(Extras.ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra(Extras.UNACCEPTABLE_MIME_TYPES);
		// Without the extra, an existing file is replaced.
		final boolean overwrite = intent.getBooleanExtra(Extras.OVERWRITE,
				true);
		if (sourceUri != null && destinationFilePath != null) {
			File result = downloadFile(sourceUri, destinationFilePath,
					acceptsHeader, unacceptableMimeTypes, overwrite);
			// Cancel is checked first because downloadFile returns the file even when the transfer
			// was stopped partway. A null result means an error broadcast was already sent.
			if (cancelled)
				sendCancelled(sourceUri);
			else if (result != null) {
				final boolean autoPlay = intent.getBooleanExtra(
						Extras.AUTOPLAY, false);
				sendComplete(sourceUri, result.getAbsolutePath(), autoPlay);
			}
		} else {
			// sourceUri may be null here, so receivers can get an error with no FROM_URI.
			sendError(sourceUri,
					getString(R.string.error_invalid_parameters));
		}
	}

	private File downloadFile(final String spec,
			final String destPathOrDirectory, final String acceptsMimeType,
			final Collection<String> unacceptableMimeTypes,
			boolean overwriteExisting) {
		if (spec == null || destPathOrDirectory == null)
			return null;
		File f = new File(destPathOrDirectory);
		if (f.isDirectory()) {
			// name the file inside the directory after the source URL
			String name = URLUtil.guessFileName(spec, null, null);
			// This is thrown before the try block, so the IOException handler below does not catch
			// it.
			if (name == null)
				throw new IllegalArgumentException(
						getString(R.string.unable_to_determine_filename));
			f = new File(f, name);
		}
		// The existing file counts as the result without any network access or started broadcast,
		// and onHandleIntent then sends complete.
		if (!overwriteExisting && f.exists())
			return f;
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiLock l = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"Andromo-FileDownloader");
		try {
			if (l != null) {
				// Not reference-counted, so the single release in finally frees it no matter how
				// often acquire ran.
				l.setReferenceCounted(false);
				try {
					// If the lock cannot be taken, the download goes on without it.
					l.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			final String path = f.getAbsolutePath();
			// Sent before the connection opens, so receivers may see started followed by error.
			sendProgressStart(spec, path);
			listener = new DownloadProgressListener(spec);
			if (spec == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = HttpFetcher.openConnection(spec,
					acceptsMimeType, null, 30000, 60000);
			// A url that gives no HTTP connection (null) ends as an error, not as a success.
			if (connection != null) {
				// A rejected content type is turned into an IOException and so ends in an error
				// broadcast carrying its message.
				if (unacceptableMimeTypes != null
						&& HttpFetcher.isUnacceptableContentType(connection,
								unacceptableMimeTypes))
					throw new FileNotFoundException(
							"Unacceptable content-type.");
				HttpFetcher.downloadToFile(connection, f, listener);
			} else
				throw new FileNotFoundException("No HTTP connection.");
		} catch (IOException e) {
			e.printStackTrace();
			// If a cancel was also set, onHandleIntent still sends cancelled after this error.
			sendError(spec, e.getMessage());
			return null;
		} finally {
			// Checked with isHeld because acquire may have failed or been skipped.
			if (l != null && l.isHeld())
				l.release();
		}
		return f;
	}

	/**
	 * Package-private so the inner listener can call it from the worker thread.
	 */
	final void sendProgress(String fromUri, final long bytesRead,
			final long bytesTotal) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FROM_URI, fromUri);
		intent.putExtra(Extras.PROGRESS_BYTES, bytesRead);
		intent.putExtra(Extras.TOTAL_BYTES, bytesTotal);
		sendBroadcast(intent);
	}

	private void sendProgressStart(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STARTED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FROM_URI, fromUri);
		intent.putExtra(Extras.TO_PATH, toPath);
		sendBroadcast(intent);
	}

	private void sendComplete(String fromUri, String toPath,
			boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_COMPLETE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FROM_URI, fromUri);
		intent.putExtra(Extras.TO_PATH, toPath);
		intent.putExtra(Extras.AUTOPLAY, autoPlay);
		sendBroadcast(intent);
	}

	private void sendCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.putExtra(Extras.FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void sendError(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FROM_URI, fromUri);
		intent.putExtra(Extras.ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}

	/**
	 * bytesDone adds up the chunk sizes from onBytesRead. After reads of 4096 and 2048 bytes,
	 * onProgress broadcasts 6144 against bytesTotal. Each download gets a fresh instance, so the
	 * count starts at zero.
	 */
	private final class DownloadProgressListener implements
			HttpFetcher.HttpDownloadCallback {

		private String uri;
		/**
		 * Set by onStartCommand and onDestroy. Once it is true, progress broadcasts stop and
		 * onProgress returns true to HttpFetcher.
		 */
		boolean cancelled;
		private long bytesDone;

		DownloadProgressListener(String uri) {
			this.uri = uri;
		}

		@Override
		public final void onBytesRead(long bytesRead) {
			bytesDone += bytesRead;
		}

		@Override
		public final boolean onProgress(long bytesTotal) {
			if (!cancelled)
				sendProgress(uri, bytesDone, bytesTotal);
			return cancelled;
		}
	}

	/**
	 * Receivers filter on these actions. Every broadcast also carries CATEGORY_DEFAULT and the
	 * FROM_URI extra.
	 */
	public static final String ACTION_CANCEL = "galnotro.brazil.radio.FileDownloader.action.CANCEL";
	public static final String BROADCAST_STARTED = "galnotro.brazil.radio.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "galnotro.brazil.radio.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_COMPLETE = "galnotro.brazil.radio.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "galnotro.brazil.radio.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "galnotro.brazil.radio.FileDownloader.broadcast.ERROR";

	public static final class Extras {
		public static final String FROM_URI = "galnotro.brazil.radio.extra.FROM_URI";
		public static final String TO_PATH = "galnotro.brazil.radio.extra.TO_PATH";
		public static final String PROGRESS_BYTES = "galnotro.brazil.radio.extra.PROGRESS_BYTES";
		public static final String TOTAL_BYTES = "galnotro.brazil.radio.extra.TOTAL_BYTES";
		public static final String ERROR_MESSAGE = "galnotro.brazil.radio.extra.ERROR_MESSAGE";
		public static final String ACCEPT_HEADER = "galnotro.brazil.radio.extra.ACCEPT_HEADER";
		public static final String UNACCEPTABLE_MIME_TYPES = "galnotro.brazil.radio.extra.UNACCEPTABLE_MIME_TYPES";
		public static final String OVERWRITE = "galnotro.brazil.radio.extra.OVERWRITE";
		public static final String AUTOPLAY = "galnotro.brazil.radio.extra.AUTOPLAY";
	}

}
