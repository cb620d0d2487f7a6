/*
 * Handles queued LOAD, EXPAND and SAVE intents for a playlist on the IntentService worker thread
 * and announces every result by broadcast, using action names and a preferences file under the
 * 107560 prefix. A load goes through Playlist.PlaylistFile and is refused when the stored
 * timestamp exceeds an age limit. An expansion feeds the current playlist's settings and four
 * string-array resources to Playlist.PlaylistBuilder and can save the result, and a save writes
 * the shared playlist. The playlist lives in a static field of this class, and status is kept both
 * in a volatile field and in SharedPreferences for the static query helpers; CANCEL is handled on
 * the main thread in onStartCommand().
 */
package galnotro.brazil.radio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio107560_PlaylistManager extends IntentService {
	// the playlist loaded or expanded is kept static so that it can be shared with the rest of the app
	private static Playlist playlist;

	/**
	 * Most recent status from setStatus(); error and NOT_LOADED broadcasts copy it, so each path
	 * updates it before sending.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set when a CANCEL action arrives in onStartCommand(); read by the worker thread
	// in onHandleIntent(), hence volatile. It is never cleared.
	private volatile boolean cancelled;

	/**
	 * Loader of the current or last load or save; the main thread reaches into it to cancel, hence
	 * volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Builder of the current or last expansion, reachable from the main thread for cancel(); since
	 * it is never reset, a later LOAD still sees its cancelled state.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	//-----------------------------------------------------------------------------------------------------------------
	public Radio107560_PlaylistManager()
	{
		// The name is passed to IntentService for its worker thread.
		super("Radio107560_PlaylistManager");
	}

	/**
	 * Direct replacement of the shared playlist; successful loads and expansions on the worker
	 * also overwrite it.
	 */
	static void setPlaylist(Playlist pl) { playlist = pl; }
	static Playlist getPlaylist() { return playlist; }

	//-----------------------------------------------------------------------------------------------------------------
	@Override public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running load is marked cancelled on destruction unless the status is SAVING, which
		// lets an in-progress save complete.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}

		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// On the main thread, before queuing, a CANCEL sets the flags that the worker polls, so it
		// can interrupt a LOAD or EXPAND already running in onHandleIntent().
		if (intent != null) {
			String action = intent.getAction();
			if ("galnotro.brazil.radio.Radio107560.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;

				if (expander != null) expander.cancel();

				stopSelf();
			}
		}
		// IntentService queues the intent for onHandleIntent() whatever its action.
		return super.onStartCommand(intent, flags, startId);
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();

			if ("galnotro.brazil.radio.Radio107560.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String playlist_file_name = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME");
				// The age limit defaults to one day (86,400,000 ms); zero or a negative value
				// disables the freshness check.
				long max_age_in_millisecs = intent.getLongExtra("galnotro.brazil.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A null or empty name is reported as ERROR_LOADING without calling
				// loadPlaylist().
				if (playlist_file_name != null && !"".equals(playlist_file_name)) {

					Playlist pl = loadPlaylist(playlist_file_name, max_age_in_millisecs);

					// Any of three cancellation signals, including one left on the builder by an
					// earlier expansion, turns the result into CANCELLED_LOADING, even when pl is
					// non-null.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlist_file_name, null);

					} else {

						// Success keeps the FRESH status that loadPlaylist() set.
						if (pl != null) {

							// ..loaded successfully: publish it in the static member 'playlist'
							// and tell whoever is listening
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast so that receivers
							// reading getPlaylist() get it.
							playlist = pl;
							broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", playlist_file_name);
							sendBroadcast(broadcastIntent);

						} else {

							// ..otherwise we have either not found the file, the file was corrupt or the cached playlist is not fresh
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist() set: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", playlist_file_name);
							sendBroadcast(broadcastIntent);
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlist_file_name, null);
				}

			} else
			if ("galnotro.brazil.radio.Radio107560.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on this snapshot; the shared field changes only when a build
				// succeeds.
				Playlist pl = playlist;
				if (pl != null) {
					// Captured before pl is reassigned, so later error broadcasts can still report
					// the id.
					String pl_id = pl.getId();

					String[] file_uris = null;
					String[] track_titles = null;
					String[] track_descs = null;
					String[] track_types = null;

					// Resource ids of four string arrays, each defaulting to 0 when absent.
					int f_res_id = intent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					int t_res_id = intent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int d_res_id = intent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int y_res_id = intent.getIntExtra("galnotro.brazil.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String expanded_playlist_file_name = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME");

					boolean do_save_after_expansion = false;
					// Only an empty name disables saving; a null name leaves it enabled, and
					// savePlaylist() then answers with ERROR_SAVING.
					if (!"".equals(expanded_playlist_file_name))
						do_save_after_expansion = intent.getBooleanExtra("galnotro.brazil.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Catches a CANCEL received before the build starts; one received during
					// build() is detected through the builder afterwards.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.getId());
						// The cancelled branch has already broadcast, so it returns here and the
						// later checks do not report again.
						return;

					} else
					if (pl != null) {
						Resources resources = getResources();
						if (resources != null) {

							expander = new Playlist.PlaylistBuilder(pl.getId(), pl.getName());

							if (expander != null) {
								file_uris = resources.getStringArray(f_res_id);
								track_titles = resources.getStringArray(t_res_id);
								track_descs = resources.getStringArray(d_res_id);
								track_types = resources.getStringArray(y_res_id);

								// The rebuilt playlist copies section, lines, repeat factor and
								// next track from the current one and appends tracks from the four
								// arrays.
								pl = expander.section(pl.getSection())
										.lines(pl.getLines())
										.repeatFactor(pl.getRepeatFactor())
										.nextTrack(pl.getNextTrack())
										.addTracks(file_uris, track_titles, track_descs, track_types).build();
							} else {
								pl = null;
							}
						} else {
							pl = null;
						}
					}

					// If the builder was cancelled, any result from build() is discarded.
					if (expander != null
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl_id);

					} else
					if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlist = pl;
						broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.PLAYLIST_ID", pl.getId());
						sendBroadcast(broadcastIntent);
						// Saving follows the EXPANDED broadcast, so listeners can get both
						// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an ERROR.
						if (do_save_after_expansion)
							savePlaylist(pl, expanded_playlist_file_name);

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pl_id);
					}

				} else {
					// Nothing is shared yet to expand, so the error carries neither a file name
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else
			if ("galnotro.brazil.radio.Radio107560.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String saved_playlist_file_name = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME");
				// Uses the playlist shared at this moment; savePlaylist() rejects a null one.
				savePlaylist(playlist, saved_playlist_file_name);

			} else
			if ("galnotro.brazil.radio.Radio107560.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here; cancellation is handled in onStartCommand()
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	private Playlist loadPlaylist(String playlist_file_name, long max_age_in_millisecs)
	{
		// Only the FRESH branch assigns this, so every other outcome returns null.
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The age is measured from this instant, taken before reading starts.
				long now = System.currentTimeMillis();

				loader.load(this, playlist_file_name);

				// When the loader ends cancelled without failing, no status is set here;
				// onHandleIntent() turns that into CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with a one-day limit: a timestamp 25 hours back gives 90,000,000 ms,
					// which exceeds 86,400,000 and gives STALE; a future timestamp gives a
					// negative age, which is also STALE.
					long msecs_since_loading = now - loader.timestamp;
					if (max_age_in_millisecs > 0
							&& (msecs_since_loading < 0
							|| msecs_since_loading > max_age_in_millisecs)) {
						// playlist loaded from disk is old, not fresh!
						setStatus(PlaylistStatus.STALE);

					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					// the file is there but is no playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException ffe) {
				// playlist file not found..
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	//-----------------------------------------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String file_name)
	{
		// Bad input is rejected before SAVING is set, producing ERROR_SAVING and an error
		// broadcast.
		if (playlist == null
				|| file_name == null || "".equals(file_name)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file_name, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Storing the loader lets a CANCEL reach this save, while onDestroy() leaves it alone
		// because the status is SAVING.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) return;

		try {
			loader.save(this, file_name);

			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", file_name);
			sendBroadcast(broadcastIntent);

		} catch (IOException ioe) {
			ioe.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file_name, null);
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus new_status)
	{
		// Updated before persisting so broadcasts in the same step see the new value.
		this.status = new_status;

		// store the current status for fast-retrieval later..
		SharedPreferences prefs = getSharedPreferences("galnotro.brazil.radio.Radio107560.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", new_status.name());
				// The synchronous commit() on the worker makes the value visible to getStatus() as
				// soon as setStatus() returns.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status persisted by setStatus(), returning UNKNOWN if none has been stored; it
	 * needs only a ContextWrapper, not a running service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context_wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context_wrapper.getSharedPreferences("galnotro.brazil.radio.Radio107560.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These helpers read the persisted value, so they answer even when no instance of the service
	 * is running.
	 */
	static boolean isExpanding(ContextWrapper context_wrapper)
	{
		return (getStatus(context_wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context_wrapper)
	{
		PlaylistStatus status = getStatus(context_wrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context_wrapper)
	{
		PlaylistStatus status = getStatus(context_wrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sends the current status, plus whichever of file name and playlist id are non-null.
	 */
	private void broadcastError(String filename_optional, String playlist_id_optional)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS", status.name());
		if (filename_optional != null) broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", filename_optional);
		if (playlist_id_optional != null) broadcastIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.PLAYLIST_ID", playlist_id_optional);
		sendBroadcast(broadcastIntent);
	}
}
