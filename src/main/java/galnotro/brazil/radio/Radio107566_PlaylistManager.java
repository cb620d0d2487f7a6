/*
 * Handles playlist jobs for station 107565 as an IntentService: intents are queued and handled one
 * at a time on a worker thread, while cancel requests arrive on the main thread. LOAD reads a file
 * and keeps a fresh playlist in the static currentPlaylist, EXPAND appends tracks from
 * string-array resources to that playlist and may save it, and SAVE writes it out. setStatus
 * records each step under the key STATUS in a SharedPreferences file named for this station, which
 * the static readStatus helpers read back. Results go out as broadcasts whose extras name the
 * file, the playlist id or the status.
 */
package galnotro.brazil.radio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio107566_PlaylistManager extends IntentService
{
	// actions
	public static final String ACTION_LOAD = "galnotro.brazil.radio.Radio107566.PlaylistManager.action.LOAD";
	/**
	 * Action and broadcast strings contain the station number; the extra keys below are plain
	 * shared names.
	 */
	public static final String ACTION_EXPAND = "galnotro.brazil.radio.Radio107566.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "galnotro.brazil.radio.Radio107566.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "galnotro.brazil.radio.Radio107566.PlaylistManager.action.CANCEL";
		
	// broadcasts
	public static final String BROADCAST_LOADED = "galnotro.brazil.radio.Radio107566.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = "galnotro.brazil.radio.Radio107566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = "galnotro.brazil.radio.Radio107566.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = "galnotro.brazil.radio.Radio107566.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "galnotro.brazil.radio.Radio107566.PlaylistManager.broadcast.ERROR";
		
	// extras
	public static final String EXTRA_FILENAME = "galnotro.brazil.radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "galnotro.brazil.radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "galnotro.brazil.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "galnotro.brazil.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "galnotro.brazil.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "galnotro.brazil.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "galnotro.brazil.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "galnotro.brazil.radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "galnotro.brazil.radio.PlaylistManager.extra.STATUS";
	
	/**
	 * Written on the worker thread and read on the main thread during cancel and destroy, hence
	 * volatile. status mirrors what setStatus last stored and is what the broadcasts report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a CANCEL sets this it stays set, so any LOAD or EXPAND still handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * These point at the running file job and builder so that onStartCommand and onDestroy can
	 * flag them; loadPlaylist and savePlaylist each install a new playlistFile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	// one and only current playlist
	private static Playlist currentPlaylist;
	
	/**
	 * The static playlist is the input for EXPAND and SAVE, and it stays set across service
	 * instances in the same process.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Radio107566_PlaylistManager()
	{
		super("Radio107566_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// When status is SAVING the file is not flagged, so a save is not cut short by
		// destruction. A load or save in other states is flagged, and a builder that is still
		// pending or running is cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null))
		{
			if (playlistFile.isLoading() || playlistFile.isSaving())
				playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancellation has to happen here because the worker thread is busy with the current job.
		// The flags are seen by that job through the volatile fields.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if (playlistFile != null)
				playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The intent still goes to the IntentService queue; a CANCEL that comes out of it is a
		// no-op in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Stored first so that status readers see LOADING for the whole read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000*60*60*24 = 86,400,000 ms, one day, when the caller gives no limit. Zero or
				// a negative value disables the staleness check.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				Playlist playlist;
				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation takes precedence, so even a successfully read playlist is
					// discarded rather than stored.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// store it statically
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
						else
						{
							// No cancel and no playlist: the status set by loadPlaylist, for
							// instance NOT_FOUND or STALE, is sent so the receiver knows why.
							Intent i = new Intent();
							i.setAction(BROADCAST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				}
				else
				{
					// A missing or empty filename is reported as ERROR_LOADING without any file
					// access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Needs a playlist already stored by LOAD, a previous EXPAND or
				// setCurrentPlaylist. Without one, the error broadcast has neither filename nor
				// id.
				Playlist oldPlaylist = currentPlaylist;
				
				if (oldPlaylist != null)
				{
					final String playlistId = oldPlaylist.getId();
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving here. A null one leaves the decision to
					// the extra and is rejected later by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = ((!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))); 
										
					// An earlier CANCEL stops the job before resources are touched, and the return
					// skips the result checks below.
					if (cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.getId());
						return;
					}
					else
					{
						if (oldPlaylist != null)
						{			
							Resources resources = getResources();
							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.getId(), oldPlaylist.getName());
								if (playlistExpander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The builder copies id, name, description, category, creation
									// time and existing tracks from the old playlist, then appends
									// tracks from the four resource arrays.
									playlist = playlistExpander.setDescription(oldPlaylist.getDescription()).setCategory(oldPlaylist.getCategory()).setCreationTime(oldPlaylist.getCreationTime()).addTracks(oldPlaylist.getTracks()).addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// This catches a cancel that came in while build ran. The partly built result
					// is dropped and currentPlaylist is left as it was.
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							// currentPlaylist is updated before BROADCAST_EXPANDED is sent, so
							// receivers reading it get the expanded list. A requested save follows
							// on this thread with its own broadcast.
							setStatus(PlaylistStatus.EXPANDED);
							Intent i = new Intent();
							i.setAction(BROADCAST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// store it statically
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(i);
							
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// The stored playlist is saved as is. A null playlist or filename makes
				// savePlaylist end in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only for a load that is not cancelled, has not failed and is within the
	 * age limit. Every other path returns null and leaves its reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// Taken before load, so reading time is not counted in the playlist's age.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// After a cancelled read, neither branch sets a status, so it stays LOADING, and
				// onHandleIntent detects the cancel through the flags.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// Example: limit 86,400,000, file saved 3,600,000 ms ago, so the age is below
					// the limit and the result is FRESH. A timestamp ahead of currentTime makes
					// the age negative, which counts as STALE.
					long playlistAge = currentTime - playlistFile.timestamp;
					if ((maxAgeMilliSecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught ahead of IOException, its parent type, so a missing file is told apart
				// from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Only a non-null playlist with a non-empty filename is written. Any other case, or an
	 * IOException from save, ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					// Reached only if save did not throw, so SAVED always means the write
					// finished.
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					
					if (saved)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_SAVED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field before persisting, and broadcastError relies on that field, so the order
	 * setStatus then broadcast matters. commit is synchronous, so other components reading
	 * afterwards see the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences("galnotro.brazil.radio.Radio107566.PlaylistManager", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN if no status was ever stored. valueOf needs the stored text to be a
	 * PlaylistStatus name, which setStatus guarantees by writing status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("galnotro.brazil.radio.Radio107566.PlaylistManager", MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Because the status is persisted, these checks still report the last step after the service
	 * that ran the job has been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Sends the status field as it stands, so callers call setStatus before this. Null filename or
	 * id values are simply omitted from the extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}
}
