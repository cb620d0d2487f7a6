/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome by broadcast. The static
 * currentPlaylist holds the shared result: a successful load or expand replaces it, and a save
 * writes it out through a Playlist.PlaylistFile. Each step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so UI code can poll it through the static
 * getStatus helpers. A CANCEL intent is handled on the main thread in onStartCommand, which flags
 * and cancels the active loader or builder so the worker reports a CANCELLED status instead of a
 * result.
 */
package galnotro.brazil.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio107567_PlaylistManager extends
		IntentService {

	// Playlist currently loaded in memory.
	private static Playlist currentPlaylist;

	// loader used for loading/saving current playlist from/to file.
	private volatile Playlist.PlaylistFile loader;

	// builder used for expanding current playlist.
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; once true, a later LOAD or EXPAND in this instance reports a
	 * cancellation.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Holds the last value passed to setStatus; the error and NOT_LOADED broadcasts read its name,
	 * and onDestroy checks it so that a save is not interrupted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio107567_PlaylistManager() {
		super("Radio107567_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while status is SAVING, so a file write under way is not cut
		// short; an expander that is running or pending is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent aIntent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches the loader
		// and builder while the worker is still busy with an earlier intent.
		if (aIntent != null) {
			String action = aIntent.getAction();
			if ("galnotro.brazil.radio.Radio107567.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null)
					loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// A CANCEL intent is still passed to super and queued, but its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(aIntent, flags, startId);
	}

	/**
	 * Process Intent called for loading, expanding or saving the playlist.
	 */
	@Override
	protected void onHandleIntent(Intent aIntent) {
		if (aIntent != null) {
			String action = aIntent.getAction();
			// If action is LOAD, then load indicated file into memory.
			if ("galnotro.brazil.radio.Radio107567.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = aIntent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day; the product
				// fits in an int before it is widened to long.
				long maxAge = aIntent.getLongExtra("galnotro.brazil.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, and it also covers an
					// expander left cancelled by an earlier EXPAND; in that case the loaded
					// playlist is dropped and currentPlaylist keeps its old value.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (loadedPlaylist != null) {
							// Playlist loaded. Broadcast notification and return to UI.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here is whatever loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
// Expand current playlist with the tracks given by the resource arrays.
			else if ("galnotro.brazil.radio.Radio107567.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = null;
				Playlist expandedPlaylist = null;
				// EXPAND needs a playlist already in memory; without one it reports
				// ERROR_EXPANDING with no id.
				if ((loadedPlaylist = currentPlaylist) != null) {
					String playlistId = loadedPlaylist.getId();
					// Each resource id defaults to 0 when its extra is absent, so the sender must
					// supply all four array ids.
					int filesResId = 
							aIntent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = 
							aIntent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = 
							aIntent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = 
							aIntent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = aIntent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a filename: an empty filename turns it off,
					// while a null one passes through and ends in ERROR_SAVING inside
					// savePlaylist.
					boolean doSaving = "".equals(filename) ? false : aIntent.getBooleanExtra("galnotro.brazil.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before the build returns early with
					// CANCELLED_EXPANDING and leaves currentPlaylist unchanged.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.getId());
						return;
					}
					else if (loadedPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The new builder keeps the loaded playlist's id and name, copies
								// its author, thumbnail, category and source, and then adds tracks
								// from the four resource arrays.
								expander = new Playlist.PlaylistBuilder(loadedPlaylist.getId(), loadedPlaylist.getName());
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descs = resources.getStringArray(descsResId);
									String[] types = resources.getStringArray(typesResId);
									expandedPlaylist = expander
											.setAuthor(loadedPlaylist.getAuthor())
											.setThumbnail(loadedPlaylist.getThumbnail())
											.setCategory(loadedPlaylist.getCategory())
											.setSource(loadedPlaylist.getSource())
											.addTracks(files, titles, descs, types)
											.build();
								}
							}
						}
					// A builder cancelled during the build takes precedence over any result it
					// returned, so a cancelled expansion never replaces currentPlaylist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
							// Playlist loaded and expanded. Broadcast notification and return to UI.
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
						sendBroadcast(broadcastIntent);
						// The save runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then to SAVED or ERROR_SAVING after receivers have heard of the
						// expansion.
						if (doSaving)
							savePlaylist(expandedPlaylist, filename);
						}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("galnotro.brazil.radio.Radio107567.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, aIntent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME"));
			}
			else if ("galnotro.brazil.radio.Radio107567.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Returns the playlist only when the file reads fully and is fresh; otherwise null, with
	 * status set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled load leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String aFilename, long aMaxAge) {
		Playlist loadedPlaylist = null;
		long currentTimestamp = 0;
		long age = 0;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				currentTimestamp = System.currentTimeMillis();
				loader.load(this, aFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					age = (currentTimestamp - loader.timestamp);
					// The age check applies only when aMaxAge is positive, and a timestamp in the
					// future (negative age) also counts as stale. With aMaxAge 86,400,000 and age
					// 90,000,000 the status becomes STALE and null is returned; with aMaxAge 0 any
					// age is accepted.
					if (aMaxAge > 0 &&
							(age < 0 ||
							age > aMaxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for the status to be NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		if (aPlaylist != null && aFilename != null && !"".equals(aFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(aPlaylist);
			if (loader == null)
				return;
			try {
				// On success the method returns early, so the error report below is reached only
				// on bad input or an IOException.
				loader.save(this, aFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", aFilename);
				sendBroadcast(broadcastIntent);
				// File saved. Broadcast notification and return to UI.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(aFilename, null);

	}

	private void setStatus(PlaylistStatus aNewStatus) {
		this.status = aNewStatus;
		// Status is stored under the key STATUS in a preferences file named after this service,
		// which getStatus reads back through any context.
		SharedPreferences savedValues =
		    getSharedPreferences("galnotro.brazil.radio.Radio107567.PlaylistManager", Context.MODE_PRIVATE);
		if (savedValues != null) {
			SharedPreferences.Editor prefsEditor = savedValues.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", aNewStatus.name());
				// commit writes synchronously, so a UI query made after setStatus returns sees the
				// new value.
				prefsEditor.commit();
			}
		}
	}
	
	// Queries Radio PlaylistManager for its status from within UI.
	static PlaylistStatus getStatus(ContextWrapper aContext)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences savedValues =
				aContext.getSharedPreferences("galnotro.brazil.radio.Radio107567.PlaylistManager", Context.MODE_PRIVATE);
		if (savedValues != null) {
			// Without a stored STATUS the result stays UNKNOWN; setStatus stores enum names, which
			// valueOf maps back to constants.
			if (savedValues.contains("STATUS"))
				result = PlaylistStatus.valueOf(savedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	// Queries Radio PlaylistManager for its status from within UI.
	static boolean isExpanding(ContextWrapper aContext)
	{
		return getStatus(aContext) == PlaylistStatus.EXPANDING;
	}
	
	// Queries Radio PlaylistManager for its status from within UI.
	static boolean isLoadingOrExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status = getStatus(aContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// Queries Radio PlaylistManager for its status from within UI.
	static boolean isSavingOrExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status = getStatus(aContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastError(String aFilename, String aPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is read from the field, so each caller sets the status first; filename and
		// playlist id are added only when they are non-null.
		broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS", status.name());
		if (aFilename != null)
			broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", aFilename);
		if (aPlaylistId != null)
			broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
		sendBroadcast(broadcastIntent);
	}

}
