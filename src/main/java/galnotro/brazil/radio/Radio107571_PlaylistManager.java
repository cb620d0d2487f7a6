package galnotro.brazil.radio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import galnotro.brazil.radio.Playlist.PlaylistBuilder;
import galnotro.brazil.radio.Playlist.PlaylistFile;
import galnotro.brazil.radio.Playlist.PlaylistFile.CancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass which deals with loading, expanding and saving playlist
 * files. It uses two helper classes, {@code PlaylistFile} and {@code PlaylistBuilder}, to
 * implement its functionality.
 */
public class Radio107571_PlaylistManager extends IntentService {

	/** The active playlist. */
	private static Playlist currentPlaylist;
	/** Used to load and save the playlist file and to create {@code Playlist} objects from it. */
	private volatile PlaylistFile loader;
	/** Used to expand the {@link #currentPlaylist} object. */
	private volatile PlaylistBuilder expander;
	/** {@code true} when the service is cancelled. */
	private volatile boolean cancelled;
	/** Current status of loading/expanding/saving playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Standard, no argument constructor. 
	 */
	public Radio107571_PlaylistManager() {
		// The name passed to the superclass names the worker thread that runs onHandleIntent().
		super("Radio107571_PlaylistManager");
	}
	/** 
	 * Sets the current playlist. 
	 * @param playlist object to set as the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// This is a static field, so it is shared by every instance of this service in the
		// process. It outlives the service itself, and a later LOAD or EXPAND on the worker thread
		// can replace it.
		currentPlaylist = playlist;
	}
	/**
	 * Gets the current playlist. 
	 * @return playlist object the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	//=====================================< Android Methods >====================================//
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The loader is not cancelled while the status is SAVING, so a write that has already started
	 * can finish after the service is destroyed. The expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		/* Cancel running work when the service is destroyed, except for loading work
		 * while a save is in progress. */
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && ((loader.isLoading()) || (loader.isSaving()))) {
				loader.cancelState = CancelState.CANCELLED;
			}
		}
		if (expander != null && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This runs on the main thread before the intent is queued. A CANCEL therefore takes effect at
	 * once and does not wait behind the work it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("galnotro.brazil.radio.Radio107571.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is set before the helpers are signalled. Work that has not yet created
				// its loader or expander still sees the cancellation through this flag.
				cancelled = true;
				if (loader != null) {
					loader.cancelState = CancelState.CANCELLED;
				}
				if (expander != null) {
				 expander.cancel();
				}
				// The CANCEL intent is still passed on to the superclass below, so it also reaches
				// onHandleIntent(), where it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * This runs on the single worker thread, one intent at a time, in arrival order. Only CANCEL
	 * is handled out of order, in onStartCommand().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("galnotro.brazil.radio.Radio107571.PlaylistManager.action.LOAD".equals(action)) {
				// The status is persisted before any work starts. Other components polling
				// getStatus() then see LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME");
				/* maximum age in milliseconds of the saved playlist (default one day), after which
				 * it is treated as stale, or 0 to disable expiration */
				final long maxAge = intent.getLongExtra(
						"galnotro.brazil.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					// This returns null when the file is missing, stale or unreadable. The status
					// set inside loadPlaylist() tells those cases apart.
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a playlist read just before a cancel is
					// discarded and not made current.
					if ((cancelled) 
							|| ((loader != null) && (loader.isCancelled())) 
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						/* Make the loaded playlist current and broadcast its file name. */
						final Intent onSuccessBroadcast = new Intent();
						onSuccessBroadcast.setAction(
								"galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.PLAYLIST_LOADED");
						onSuccessBroadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						onSuccessBroadcast.putExtra(
								"galnotro.brazil.radio.PlaylistManager.extra.FILENAME", 
								filename);
						sendBroadcast(onSuccessBroadcast);
					} else {
						/* Broadcast that the playlist was not loaded. */
						final Intent onErrorBroadcast = new Intent();
						onErrorBroadcast.setAction(
								"galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						onErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist() left, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						onErrorBroadcast.putExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS", 
								status.name());
						onErrorBroadcast.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", 
								filename);
						sendBroadcast(onErrorBroadcast);
					}
				} else {
					// A null or empty file name is reported as ERROR_LOADING without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("galnotro.brazil.radio.Radio107571.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				/* Work on a local copy of the current playlist. */
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.getId();
					/* The resource IDs to use for reading the playlist files. */
					final int readFilesResId = intent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int readTitlesResId = intent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int readDescsResId = intent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
							0);
					final int readTrackTypesResId = 
							intent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					/* The file to which to save the newly expanded playlist. */
					final String filename = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME");
					/* Save after expanding only if requested and the file name isn't empty. */
					final boolean saveAfterExpand = 
							(!"".equals(filename)) 
							&& (intent.getBooleanExtra(
									"galnotro.brazil.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());		
						return;
					} else if (playlist != null) {
						/* Read the track data as string arrays from the resource IDs supplied
						 * in the intent. */
						final Resources localRes = getResources();
						if (localRes != null) {
							// A new builder is made for every EXPAND. The expander field then
							// refers to the newest one, which is the one onDestroy() and CANCEL
							// act on.
							expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
							if (expander != null) {
								final String[] files = 
										localRes.getStringArray(readFilesResId);
								final String[] titles = 
										localRes.getStringArray(readTitlesResId);
								final String[] descriptions = 
										localRes.getStringArray(readDescsResId);
								final String[] trackTypes = 
										localRes.getStringArray(readTrackTypesResId);
								// The builder starts from the existing tracks and metadata, and
								// the resource tracks are added after them. The existing tracks
								// therefore stay at the front.
								newPlaylist = 
										expander
										.addTracks(playlist.getTracks())
										.setDescription(playlist.getDescription())
										.setImageUrl(playlist.getImageUrl())
										.setGenre(playlist.getGenre())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						} 
					} 
					// A cancel that arrives during build() is checked before the result is used.
					// The partly expanded playlist is then dropped, and currentPlaylist keeps its
					// old value.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						final Intent onSuccessBroadcast = new Intent();
						onSuccessBroadcast.setAction(
								"galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						onSuccessBroadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before the broadcast is sent.
						// A receiver that calls getCurrentPlaylist() therefore gets the new
						// one.
						currentPlaylist = newPlaylist;
						onSuccessBroadcast.putExtra(
								"galnotro.brazil.radio.PlaylistManager.extra.PLAYLIST_ID", 
								newPlaylist.getId());
						sendBroadcast(onSuccessBroadcast);
						/* save the expanded playlist if requested */
						if (saveAfterExpand) {
							// The save runs only after the EXPANDED broadcast has gone out. A
							// failed save sends its own ERROR broadcast and leaves the expanded
							// playlist current.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("galnotro.brazil.radio.Radio107571.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME");
				// This saves whatever playlist is current when the intent is reached on the worker
				// thread, not when it was sent.
				savePlaylist(currentPlaylist, filename);
			} else if ("galnotro.brazil.radio.Radio107571.PlaylistManager.action.CANCEL".equals(action)) {
				/* Cancellation is handled in onStartCommand(). */
			}
		}
	}
	
	/**
	 * Loads a playlist from local storage.
	 * 
	 * @param filename - not null, not an empty string
	 * @param maxAgeMillis - maximum age of loadable playlists; 0 to import 
	 * playlist file no matter when it was saved  
	 * 
	 * @return {@code Playlist} loaded from persistent storage, or {@code null} if
	 * the requested playlist isn't saved yet, or is too old
	 * 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the read, so a slow read does not add to the file's
				// age.
				final long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// For example, with the default maximum of 86400000 ms, a file saved 90000000
					// ms before loadTime is STALE. A negative age, meaning a timestamp in the
					// future, is also treated as STALE.
					final long loadAge = loadTime - loader.timestamp;
					if ((maxAgeMillis > 0) && ((loadAge < 0) || (loadAge > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						// A maxAgeMillis of 0 or less skips the age check entirely.
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					// The file is there but is no playlist.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is not an error here. It gets its own status, so callers can tell
				// it apart from a failed read.
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Saves a playlist to local storage.
	 * 
	 * @param playlist - the playlist to be saved. 
	 * @param filename - not null, not an empty string 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) 
				&&  (filename != null) 
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later CANCEL or onDestroy() acts on this writer
			// rather than on the earlier reader.
			loader = new PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					/* Broadcast that the playlist was saved. */
					final Intent onSuccessBroadcast = new Intent();
					onSuccessBroadcast.setAction(
							"galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.PLAYLIST_SAVED");
					onSuccessBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					onSuccessBroadcast.putExtra(
							"galnotro.brazil.radio.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(onSuccessBroadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}					
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);						
		}
	}
	
	/**
	 * Sets the current status, by saving it to shared application preferences, from
	 * where it can be retrieved with a call to {@link #getStatus(ContextWrapper)}
	 * 
	 * @param value the new status
	 * 
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		final SharedPreferences prefs = 
				getSharedPreferences("galnotro.brazil.radio.Radio107571.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				// commit() writes synchronously on the worker thread. A getStatus() call made
				// right after this method returns sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Gets the current status, from shared application preferences, where
	 * {@link #setStatus(PlaylistStatus)} saved it.
	 * 
	 * @param context instance of a {@link ContextWrapper} implementor
	 * 
	 * @return PlaylistStatus instance indicating current status of the playlist manager
	 * , or {@link PlaylistStatus#UNKNOWN} if it doesn't have a status saved yet
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
				context.getSharedPreferences("galnotro.brazil.radio.Radio107571.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Stored names are parsed with valueOf(). A name that is no longer a
				// PlaylistStatus constant makes this throw IllegalArgumentException.
				result = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Returns whether we are currently expanding the playlist.
	 * @param context instance of a {@link ContextWrapper} implementor
	 * @return whether we are currently expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether we are currently loading or expanding the playlist.
	 * @param context instance of a {@link ContextWrapper} implementor
	 * @return whether we are currently loading or expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns whether we are currently saving or expanding the playlist.
	 * @param context instance of a {@link ContextWrapper} implementor
	 * @return whether we are currently saving or expanding the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Broadcasts an error message with the current status.
	 * 
	 * @param filename string or {@code null}
	 * @param playlistId string or {@code null}
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent onErrorBroadcast = new Intent();
		onErrorBroadcast.setAction("galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.ERROR");
		onErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the status field at the moment of the call. Callers set the status
		// before they call this method.
		onErrorBroadcast.putExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			onErrorBroadcast.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			onErrorBroadcast.putExtra("galnotro.brazil.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(onErrorBroadcast);		

	}

}
