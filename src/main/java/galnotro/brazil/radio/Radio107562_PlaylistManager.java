/*
 * Runs playlist work requested by intents, one request at a time, on the IntentService worker
 * thread. LOAD reads a saved playlist file and accepts it only if it is recent enough. EXPAND
 * rebuilds the current playlist with tracks from four string-array resources and can then save it,
 * and SAVE writes the current playlist to a named file. Each step records a PlaylistStatus both in
 * a field and in private shared preferences, which the static readers poll from other components.
 * Results go out as broadcasts in the default category, and a successful load or expand replaces
 * the static current playlist that later EXPAND and SAVE requests read. A CANCEL intent is caught
 * in onStartCommand on the main thread and flags the file or builder in use.
 */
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

public class Radio107562_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any single service instance. Only a successful LOAD or EXPAND
	 * replaces it here, and both EXPAND and SAVE take their input from it.
	 */
	static private Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile. Each new instance starts at UNKNOWN here, while the
	 * persisted status keeps whatever value was last stored.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file object of the latest load or save, so that a cancel can reach it while it
	 * runs.
	 */
	volatile private PlaylistFile playlistFile;
	volatile private PlaylistBuilder playlistBuilder;
	/**
	 * Set only by a CANCEL intent, and nothing in this class resets it. After that, a later LOAD
	 * reports CANCELLED_LOADING, and a later EXPAND that has a current playlist reports
	 * CANCELLED_EXPANDING; SAVE does not check it.
	 */
	volatile private boolean cancelled;

    public Radio107562_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio107562_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // On teardown, a file still loading or saving is flagged cancelled. The exception is while
        // status is SAVING: then the file is left unflagged.
        if (status != PlaylistStatus.SAVING &&
        	playlistFile != null &&
        	(playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.cancelState = CancelState.CANCELLED;
        }
        // A builder that is still running or pending is cancelled as well.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
        	playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. That lets a CANCEL take effect
        // even while onHandleIntent is busy with an earlier request on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if ("galnotro.brazil.radio.Radio107562.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelState = CancelState.CANCELLED;
                }
                if (playlistBuilder != null) {
                	playlistBuilder.cancel();
                }
                // Stopping here does not stop the current handleIntent call from running to its
                // end. The cancel flags above are what make it report a cancelled result.
                stopSelf();
            }
        }
    	// Every intent, CANCEL included, is passed on and queued for onHandleIntent, which does
    	// nothing with CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to
     *               {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("galnotro.brazil.radio.Radio107562.PlaylistManager.action.LOAD".equals(action)) {
                // Set before anything else, so pollers see LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 86,400,000 ms, when the extra is absent. A value of zero or
                // less turns the age check in loadPlaylist off.
                long maxAgeMilliseconds = intent.getLongExtra("galnotro.brazil.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                	Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
                	// Cancellation is checked before the result, so a playlist that loaded just
                	// before a cancel is dropped and reported as CANCELLED_LOADING.
                	if (cancelled ||
                		(playlistFile != null && playlistFile.isCancelled()) ||
                		(playlistBuilder != null && playlistBuilder.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(playlistFilename, null);
                	} else if (playlist != null) {
                		// Broadcast a successful load
                		Intent broadcast = new Intent();
                		broadcast.setAction("galnotro.brazil.radio.Radio107562.PlaylistManager.broadcast.PLAYLIST_LOADED");
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// The static playlist is replaced before the broadcast goes out, so a
                		// receiver calling getCurrentPlaylist sees the new one.
                		Radio107562_PlaylistManager.setCurrentPlaylist(playlist);
                		broadcast.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", playlistFilename);
                		sendBroadcast(broadcast);
                	} else {
                		// Broadcast the failure to load
            			Intent broadcast = new Intent();
            			broadcast.setAction("galnotro.brazil.radio.Radio107562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Carries whatever status loadPlaylist last set, such as STALE, NOT_FOUND
                    	// or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    	broadcast.putExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS", status.name());
                		broadcast.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", playlistFilename);
                    	sendBroadcast(broadcast);
                	}
                } else {
                	// A null or empty filename fails at once, without creating a file object.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ("galnotro.brazil.radio.Radio107562.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpand = false;
                // The static playlist is read once, and the rest of this branch works from this
                // snapshot.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistSaveFilename = null;
                String playlistId = null;
                if (sourcePlaylist != null) {
                	playlistId = sourcePlaylist.getId();
                    // Each of the four IDs names a string array, and the four arrays are passed
                    // together to addTracks. A missing extra gives 0.
                    int filesResourceID = intent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceID = intent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceID = intent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceID = intent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlistSaveFilename = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test. savePlaylist then rejects it and
                    // reports ERROR_SAVING after the EXPANDED broadcast.
                    if (!"".equals(playlistSaveFilename)) {
                        saveAfterExpand = intent.getBooleanExtra("galnotro.brazil.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before this point ends the request before any
                    // resources are read or a builder is made.
                    if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, sourcePlaylist.getId());
                		return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field, not a local variable, so onStartCommand and
                            // onDestroy can cancel the build while it runs. The new playlist keeps
                            // the source's id, name, creator, genre, language and station; only
                            // the tracks come from the resources.
                            playlistBuilder = new PlaylistBuilder(sourcePlaylist.getId(), sourcePlaylist.getName());
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResourceID);
                                String[] titles = resources.getStringArray(titlesResourceID);
                                String[] descs = resources.getStringArray(descriptionsResourceID);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceID);
                                playlist = playlistBuilder
                                    .setCreator(sourcePlaylist.getCreator())
                                    .setGenre(sourcePlaylist.getGenre())
                                    .setLanguage(sourcePlaylist.getLanguage())
                                    .setStation(sourcePlaylist.getStation())
                                    .addTracks(files, titles, descs, trackTypes)
                                    .build();
                            }
                        }
                    }
                	// A cancel during the build wins: CANCELLED_EXPANDING is reported even if
                	// build returned a playlist.
                	if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	} else
                	if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                		Intent broadcast = new Intent();
                		broadcast.setAction("galnotro.brazil.radio.Radio107562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		Radio107562_PlaylistManager.setCurrentPlaylist(playlist);
                		broadcast.putExtra("galnotro.brazil.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                		sendBroadcast(broadcast);
                        // The save runs after the EXPANDED broadcast. Receivers therefore hear of
                        // the expansion before PLAYLIST_SAVED, or before an ERROR carrying
                        // ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, playlistSaveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There was no current playlist. playlistId is still null, so the ERROR
                    // broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("galnotro.brazil.radio.Radio107562.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME");
                // With no earlier load or expand, currentPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if ("galnotro.brazil.radio.Radio107562.PlaylistManager.action.CANCEL".equals(action)) {
            	// Nothing to do.
            	// Handled by onStartCommand()
            }
        }    	
    }
    
    /**
     * Returns a playlist only if the file loads without cancel or failure and passes the age
     * check; otherwise it returns null, and the status says why. FileNotFoundException gives
     * NOT_FOUND. A reported failure or any other IOException gives ERROR_LOADING. A file that is
     * too old gives STALE, and success gives FRESH. A cancelled load leaves the status at LOADING
     * for the caller to replace.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
    	Playlist playlist = null;
        // Stored in the field so a cancel can flag it while load runs.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, playlistFilename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                	// Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
                	// before now, the age exceeds the limit, so the result is STALE and null. A
                	// timestamp ahead of now gives a negative age, which is also STALE.
                	if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                		setStatus(PlaylistStatus.STALE);
                	} else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                	}
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	return playlist;
    }
    
    /**
     * On success, it broadcasts PLAYLIST_SAVED with the filename and returns. A null playlist, a
     * null or empty filename, or an IOException all fall through to ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
    	if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field, but because status is SAVING, onDestroy will not flag this file
            // cancelled.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
            	playlistFile.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
    			Intent broadcast = new Intent();
    			broadcast.setAction("galnotro.brazil.radio.Radio107562.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcast.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", playlistFilename);
                sendBroadcast(broadcast);
            	// Returning here skips the error reporting below.
            	return;
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
        // The status is set before broadcastError, because that method reads the status field.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Updates the field and the preference key STATUS. commit is synchronous, so the value is
     * stored before the worker thread moves on, and readStatus elsewhere can see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				"galnotro.brazil.radio.Radio107562.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
    }

    /**
     * Reads the status last stored by any instance, or UNKNOWN if none was stored. valueOf needs a
     * PlaylistStatus name, and setStatus only ever stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"galnotro.brazil.radio.Radio107562.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
    /**
     * Because this reads the persisted value, a status left by an instance destroyed mid-request
     * stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Puts the current status field in the broadcast, so callers must set the status first. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("galnotro.brazil.radio.Radio107562.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS", status.name());
    	if (playlistFilename != null) {
    		broadcast.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", playlistFilename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra("galnotro.brazil.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	sendBroadcast(broadcast);
    }
    
}
