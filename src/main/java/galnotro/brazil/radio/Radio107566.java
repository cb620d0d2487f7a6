/*
 * Shows a radio playlist as a list and controls playback through a bound AudioService, while a
 * separate playlist manager service loads, expands and saves the playlist file in the background.
 * onStart binds the audio service and registers three broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so each visible period pairs one bind with one unbind.
 * The playlist field is the state everything shares: the service connection,
 * PlaylistManagerReceiver and syncServicePlaylist reconcile it with the service's copy, and the
 * list adapter is repointed to whichever instance is current. Playback commands go out as
 * startService intents built from the service's own action strings. The service answers with
 * state, position, now-playing text and error broadcasts, which update the title, the time, the
 * buttons and the pause blinker.
 */
package galnotro.brazil.radio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List activity for one radio playlist. The playlist field is replaced as a whole by the service
 * connection and by load or expand broadcasts, so code that keeps a Playlist reference across
 * callbacks may end up holding an instance the list no longer shows.
 */
public class Radio107566 extends SherlockListActivity implements View.OnClickListener {
	
	// Context menu groups
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	/**
	 * onContextItemSelected switches on these group ids and reads the list row from the item id,
	 * then adds listOffset to get the playlist index, so every group id here must be distinct.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_NOW = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_SET_PRIORITY = 18;
	private static final int MENU_DELETE_CACHE = 19;

	// Dialogs
	private static final int DIALOG_RESOLVE_LOCATION_ERROR = 0;
	/**
	 * Ids passed to showDialog. Preparing DIALOG_GETTING_TRACK_INFO starts the background fetch,
	 * and each fetch listener removes that dialog and then shows DIALOG_TRACK_INFO with the fields
	 * it filled.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    // Static members
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one builder; onCreate builds the action
     * bar options from it with the key "list".
     */
    private static ActionBarHelper.ThemeBuilder themeBuilder = new ActionBarHelper.ThemeBuilder();

	// Widgets
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and dropped in onStop, so a pass in progress stops at its next
     * isCancelled check.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its rows from the
     * track fields, and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * The three control buttons are looked up lazily, here in onCreate and again in
     * updatePlayButtons, and onClick handles their taps.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    // Track info
    int trackInfoScrollY;
    /**
     * These six strings are the content of the track info dialog. The fetch listeners write them,
     * onSaveInstanceState stores them and onCreate restores them, so an open dialog shows the same
     * text after rotation. A null or empty value hides that row.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog, read by onPrepareDialog
     * to start the task, cleared when the result arrives, and saved as "GettingTrackInfo" so a
     * pending fetch survives recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment a fetch result arrives until the info dialog's OK button or cancel
     * clears it.
     */
    boolean showingTrackInfo;

    // State
    private Parcelable listState;
    /**
     * Set when progress is requested before the refresh menu item exists; onCreateOptionsMenu then
     * shows the progress once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Non-null only when onCreateOptionsMenu ran while needRefreshAction was true; otherwise the
     * refresh item is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the options menu keeps its refresh item. It is true whenever the playlist
     * was found expandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * A request to play track 0 once both a playlist and a bound service exist. onServiceConnected
     * and setupList each consume it and clear it.
     */
    private boolean pendingStart;
    /**
     * Set when the platform asks for a retained instance and cleared again on every pause.
     */
    private boolean retainInstance;
    private Playlist playlist;
    /**
     * Dropped together with the cache service when that connection is lost.
     */
    private PlaylistLoader playlistLoader;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean audioBound = false;
    /**
     * True from bindService until onStop. It keeps onStart from binding a second time while a
     * connection is still pending.
     */
    private boolean audioBinding = false;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 marks the theme as not yet read; onCreate fills it once per instance.
     */
    int actionBarTheme = -1;
    /**
     * The last text passed to setTrackTitle. It is saved and restored with the instance, and the
     * Stopped and now-playing handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Added to list positions to turn a row number into a playlist index in clicks and context
     * menus.
     */
    private int listOffset;
    /**
     * updateNowPlaying writes the title only while this is null, so playTrack and onStop clear it
     * to force the next call to write the now-playing text.
     */
    private TextView titleView;
    /**
     * Looked up only by the Stopped broadcast handler. The progress updater and the position
     * handler take a different branch while it is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. It also carries the progressUpdater posts and is the view
     * the blinker hides and shows.
     */
    private TextView currentTimeView;
    private ImageView backgroundImage;
	/**
	 * One toast is reused, so a new status message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast statusToast = null;
	/**
	 * The display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int rotation = -1;

    // Caching
    private AudioCacheService audioCacheService;
    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheBound;

    // Receivers
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Non-null exactly while registered: onStart registers it and onStop unregisters it and sets
     * it to null, which keeps the registrations paired.
     */
    private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Flags set here that gate features: shareMenuEnabled decides whether onCreateOptionsMenu
	 * keeps the share action, and the other four decide which context menu entries appear and
	 * whether their handlers act.
	 */
	private boolean shareMenuEnabled = false;
	private boolean ringtoneContextEnabled = false;
	private boolean notificationContextEnabled = false;
	private boolean alarmContextEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Holds the visibility applied at the next blink tick, and is flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity. onPrepareDialog posts work through it so that dialog changes run
	 * after the current prepare call has returned.
	 */
	private final Handler handler = new Handler();
    
    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls,
     * resumes the blinker if the service is paused on this playlist, and reconciles the two
     * playlists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// Relies on the service returning a ServiceBinder; any other binder type makes this
        	// cast throw.
        	audioService = (AudioService) ((ServiceBinder) service).getService();
        	audioBound = true;
            // Runs before the playlists are reconciled below, so isPlaylistActive checks the
            // activity's playlist as it stood before the service's copy could be adopted.
            updateNowPlaying();
            // When the service is paused on this playlist, the time starts blinking right away
            // instead of waiting for the next Paused broadcast.
            if ((audioService != null) && isPlaylistActive()) {
	            if (audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null) {
	            	blinkController.start();
	            }
            }
            // Reconcile the two playlists. If the service has none or an empty one, it takes ours.
            // If it holds the same one, the activity adopts the service's and repoints the
            // adapter. Auto start is turned off in both branches, so binding alone never starts
            // playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || servicePlaylist.size() == 0) {
                	audioService.setPlaylist(playlist);
            		audioService.reset();
                	audioService.setAutoPlay(false);
                } else {
                    if (playlist.matchesSource(servicePlaylist)) {
                    	// From here on the service's playlist is the one shown, so its index and
                    	// state show in the list.
                    	playlist = servicePlaylist;
                    	audioService.reset();
                    	audioService.setAutoPlay(false);
                    	PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
            			if (playlistAdapter != null) {
	    					playlistAdapter.setPlaylist(servicePlaylist);
	    				}
                    }
                }
                // A start requested before the service was bound runs here once, and the flag is
                // then cleared so a later reconnect does not start playback again.
                if (pendingStart) {
	                playTrack(0);
	                pendingStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes: audioService keeps its old reference, and audioBinding stays
            // true until onStop releases the binding.
            audioBound = false;
        }
    };
    
    /**
     * Connection to the cache service. On connect it stores the service and switches it to this
     * activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        	cacheBound = true;
        	// The file switch runs on every connect, so the cache service reads this activity's
        	// entries no matter which file it used before.
        	audioCacheService.switchCacheFile("Radio107566_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The loader is dropped with the service, since it cannot work without it.
            playlistLoader = null;
        }
    };
    
    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
        	// Each tick applies blinkVisible and then flips it. Starting from false, the first
        	// tick hides the time, the second shows it, and so on. Ticks do nothing while the time
        	// view is not yet found.
        	if (currentTimeView != null) {
	            if (blinkVisible) {
	            	currentTimeView.setVisibility(View.VISIBLE);
	            } else {
	            	currentTimeView.setVisibility(View.INVISIBLE);
	            }
	            blinkVisible = !blinkVisible;
        	}
        }
    });

    /**
     * Shows the service's position once and reposts itself after 1000 ms while the service is
     * playing, so the chain ends by itself when playback stops. updateNowPlaying removes any
     * pending post before adding one, which keeps a single chain alive.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
	            if (seekBar != null) {
	                int position = audioService.getPosition();
	                // A position of -1 means there is none; the time then shows "0:00" and the
	                // seek bar receives the -1 unchanged.
	                if (position != -1) {
	                    seekBar.setProgress(position);
	                    setTimeText(TimeFormatter.format(position));
	                } else {
	                	seekBar.setProgress(position);
	                	setTimeText("0:00");
	                }
	                // The next tick is posted on whichever view this branch uses; onStop removes
	                // pending ticks from currentTimeView.
	                if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1000);
	                }
	            } else {
	                int position = audioService.getPosition();
	                if (position != -1) {
	                    setTimeText(TimeFormatter.format(position));
	                } else {
	                	setTimeText("0:00");
	                }
	                if (audioService.isPlaying()) {
		                currentTimeView.postDelayed(progressUpdater, 1000);
	                }
	            }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The stub in audio_list is replaced by radio_controls. When inflation returns nothing the
		// stub is hidden, so the rest of onCreate must cope with missing control views.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls take no id of their own and keep the ids
			// set inside their layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// ColorParser can throw IllegalArgumentException on a bad color string; it
						// is swallowed, so the title keeps the color from the layout.
						titleView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		
		// Get UI
		if (playButton == null) {
			// Each button is looked up once and then gets this activity as its click listener; a
			// button missing from the layout is skipped.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// Read only once per instance; -1 is the unset marker.
		if (actionBarTheme == -1) {
			actionBarTheme = ActionBarHelper.getThemeColor(this);
		}
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean showTitle = false;
			// showTitle is false here, and the options come from themeBuilder with the key "list".
			ActionBarHelper.applyOptions(actionBar, showTitle, themeBuilder.build(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, actionBarTheme);
		}

		ListView list = getListView();
		// Registering the list makes a long press on a row call onCreateContextMenu.
		registerForContextMenu(list);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			// The background is loaded into the image view here, and onDestroy clears both
			// drawables to drop the reference.
			ImageLoader.load(backgroundImage, getResources(), R.drawable.radio107566_background_image);
		}
		
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		boolean restoringTrackInfo = false;

		// The keys read below must match those written in onSaveInstanceState; a key that is
		// absent gives null, false or 0.
		if (savedInstanceState != null) {
			// Either a pending lookup or an open dialog counts as restoring track info, which
			// makes loadPlaylist below pass a max age of 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Either a pending lookup or an open dialog counts as restoring it. The playlist is then
			// reloaded without a cache age limit below.
			restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored title goes back through setTrackTitle, which also writes the same
				// text back into statusText.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Reset on every create, so a start request never carries over from an earlier instance.
		pendingStart = false;
		
		// When the manager is already loading or expanding, no new request is made: the result
		// arrives later as a broadcast. Progress is shown only while expanding, not while loading.
		if (Radio107566_PlaylistManager.isLoadingOrExpanding(this)) {
			// Wait until the action bar is ready, then start the progress bar
			// (or show it if it's already started)
			if (savedInstanceState == null) {
				// Only a fresh start computes these here; a recreated instance already restored
				// them from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio107566_track_types, R.array.Radio107566_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio107566_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();		
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio107566_track_types, R.array.Radio107566_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The manager receives a max age of 0 while track info is being restored,
				// otherwise DAY_IN_MILLIS, which is 86,400,000 ms. The loaded playlist arrives
				// later through PlaylistManagerReceiver.
				loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
		    	// A playlist that cannot be expanded is built in place from the resource arrays.
		    	// In a new instance both playlist and audioService are still null here, so
		    	// getShuffleMode yields SEQUENTIAL.
		    	playlist = new Playlist.PlaylistBuilder(this)
			    				.setFolder("Radio107566/radio_playlist_481062_522223_107566")
			    				.addTracks(this, R.array.Radio107566_track_files, R.array.Radio107566_track_titles, R.array.Radio107566_track_descriptions, R.array.Radio107566_track_types)
			    				.setSource(Playlist.PlaylistSource.AUTOMATIC)
			    				.setOrder(getShuffleMode())
			    				.setRepeatMode(Playlist.RepeatMode.OFF)
			    				.setOwner(getClass().getName())
			    				.build();
		    	setupList(list);
	    	}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.activityCreated(this);
        ActivityHelper.setUp(this);

		// The rotation at creation time is kept in a field; it stays -1 when the window manager
		// returns no display.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}
    
	@Override
	protected void onStart() {
		super.onStart();

        ActivityTracker.activityStarted(this);

        ActionBarHelper.applyTheme(getSupportActionBar(), actionBarTheme);

	    // The play mode is read again on each start, so a preference changed elsewhere applies
	    // when the screen returns.
	    playerType = PodcastPreferences.getPlayMode(this);
		
		// Bind to service if needed
		if (!audioBound && !audioBinding) {
			// The flag is set before bindService, so a second onStart cannot issue another bind
			// while this one is pending.
			audioBinding = true;
			Intent audioStartIntent = new Intent("galnotro.brazil.radio.audio.action.START", null, this, AudioService.class);
			// The PLAYER_TYPE extra carries 3, the same value onClick sends with the play action.
			audioStartIntent.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
			bindService(audioStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// clears the field, so registrations never pile up.
		if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("galnotro.brazil.radio.broadcast.STATE_CHANGED");
            filter.addAction("galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("galnotro.brazil.radio.broadcast.POSITION_CHANGED");
            filter.addAction("galnotro.brazil.radio.broadcast.TRACK_CHANGED");
            filter.addAction("galnotro.brazil.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, filter);
            }
	    }
		
		if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("galnotro.brazil.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("galnotro.brazil.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	registerReceiver(ringtoneReceiver, filter);
            }
		}
		
		if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("galnotro.brazil.radio.Radio107566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("galnotro.brazil.radio.Radio107566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("galnotro.brazil.radio.Radio107566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("galnotro.brazil.radio.Radio107566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("galnotro.brazil.radio.Radio107566.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	registerReceiver(playlistReceiver, filter);
            }
		}

		// audioService is cleared only in onDestroy, so after a restart this refreshes the
		// controls from the previous binding before the new connection arrives. In a new instance
		// it returns without doing anything.
		updateNowPlaying();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The manager's stored status decides what a restart does: EXPANDED triggers a fresh
		// expand, SAVED reloads with a one-day age limit, and any other status does nothing.
		if (playlistExpandable) {
	        ActivityTracker.activityRestarted();
			PlaylistStatus playlistStatus = Radio107566_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
        super.onResume();
		// listState comes from onRestoreInstanceState or onSaveInstanceState and is applied once,
		// then cleared so a later resume keeps the user's scroll position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
        ActivityTracker.activityResumed(this);
	}
	
	@Override
	public void onBackPressed() {
        ActivityTracker.backPressed(this);
        super.onBackPressed();
	}

	@Override
	protected void onPause() {
        ActivityTracker.activityPaused(this);
        super.onPause();
		// Every pause stores the list position and the player state, which setupList reads back.
		savePreferences();
		// A retain request only counts for the configuration change that follows it; any pause
		// clears it.
		retainInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Nothing to do when the user leaves
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			// The save is skipped while the manager is saving or expanding, since an expand
			// started with SAVE_AFTER_EXPANDING saves on its own.
			if (!Radio107566_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		// Cancelled with interruption; the task checks isCancelled before each item and before
		// posting its result.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// A bind still pending, or one whose service disconnected, is released as well, so the
		// next onStart binds again.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        // Dropping the cached views makes the next start look them up again and lets
        // updateNowPlaying rewrite the title.
        titleView = null;
        seekBar = null;

        // The time updater and the blinker stop with the screen. The rebind in onStart starts
        // them again through onServiceConnected.
        blinkController.stop();
        if (currentTimeView != null) {
            // Removing the pending tick ends the time update chain, and the time is left visible
            // in case a blink tick had hidden it.
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Clears the spinner and the deferred flag, so a menu rebuilt before the next start does
        // not show stale progress.
        hideRefreshProgress();

        ActivityTracker.activityStopped(this);
	}
	
	@Override
	protected void onDestroy() {
        ActivityTracker.activityDestroyed(this);
		super.onDestroy();
		// A fetch still running is cancelled so its listener does not try to show a dialog for a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
        audioService = null;

        // Both drawables are released so the view no longer holds the image once the activity is
        // gone.
        if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the platform kept an instance across a configuration change; the value itself
		// comes from the superclass.
		retainInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Kept in the field as well as in the bundle, so onResume can reapply it even when
		// onRestoreInstanceState is not called.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		// Stored only while a fetch is pending; onCreate then reads null and does not treat the
		// state as restoring.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the info dialog is open and inflated;
		// otherwise the key is absent and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Read here and applied in onResume, which runs after this method.
		listState = savedInstanceState.getParcelable("listState");
	}
    
    // MENUS /////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The radio menu is inflated first and the default menu after it, so items from both
		// appear in that order.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
	            final ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
	            if (shareActionProvider != null) {
	                shareActionProvider.setShareHistoryFileName("share_history.xml");
	                // The share intent is built once when the menu is created, so it shows what
	                // was playing at that moment.
	                shareActionProvider.setShareIntent(createShareIntent());
	            }
	        }
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		// A progress request that came before the menu existed is honored now that the refresh
		// item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only cases that set handled to true stop here. The shuffle cases leave it false, so
		// after changing the order the item is still passed to ActionBarHelper and then to the
		// superclass.
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				// Stopping goes through startService with the service's own stop action, so
				// nothing happens while the service is not bound.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// Saving the list position first lets setupList restore the same scroll after the
			// expanded playlist arrives.
			savePreferences();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// This screen has no track to scroll to, so the item only shows a message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		if (!handled) {
			if (ActionBarHelper.handleOptionsItem(this, item)) {
				handled = true;
			} else {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}
	
	// List ////////////////////////////////////////////////////////////////////////////
	
	private void expandPlaylist() {
		// Asks the manager to rebuild the playlist from resource arrays. An empty playlist
		// carrying folder, order, repeat mode and owner is passed through the manager's static
		// field, the intent names the four arrays and the file, and SAVE_AFTER_EXPANDING makes the
		// manager save the result. The outcome returns as PLAYLIST_EXPANDED or ERROR to
		// PlaylistManagerReceiver.
		Intent intent = new Intent("galnotro.brazil.radio.Radio107566.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107566_PlaylistManager.class);
    	
    	Playlist playlist = new Playlist.PlaylistBuilder(this)
									.setFolder("Radio107566/radio_playlist_481062_522223_107566")
									.setSource(Playlist.PlaylistSource.AUTOMATIC)
									.setOrder(getShuffleMode())
									.setRepeatMode(Playlist.RepeatMode.OFF)
									.setOwner(getClass().getName())
									.build();
		if (playlist != null) {
			Radio107566_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107566_track_files);
			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107566_track_titles);
			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107566_track_descriptions);
			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107566_track_types);
			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107566_playlist.json");
			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// Shows the spinner now, or defers it until the menu is built.
			showRefreshProgress();
		} else {
			// When no playlist could be built, the list is set up again with the playlist the
			// activity already holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	        ListView list = getListView();
	    	setupList(list);
		}
	}
	
	/**
	 * Shows the current playlist in the list, restores the scroll position saved by
	 * savePreferences and serves a pending start request.
	 */
	private void setupList(final ListView list) {
		if (list != null) {
			// The first call creates the adapter with the row layout; later calls repoint the
			// existing adapter at the replacement playlist.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio107566));
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			// Restores the first visible row and its offset. For example, listIndex 12 with
			// listTop -30 scrolls row 12 to sit 30 pixels above the top edge.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// A pending start plays track 0 only when the service is stopped, or paused on a
			// different playlist. A service paused on this same playlist is left alone, and the
			// request is cleared in every case.
			if (pendingStart && (playlist != null) && (audioService != null)) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
	                playTrack(0);
	            }
				pendingStart = false;
			}
		}
	}

	// Playback ////////////////////////////////////////////////////////////////////////
    
	private void playTrack(int index) {
		// Makes index current in the activity's playlist, hands the whole playlist to the service
		// and sends the play action with TRACK_INDEX. The item is read from the adapter, so index
		// has to be a valid adapter position.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if ((item != null) && (audioService != null)) {
			// The service gets the playlist, a reset and auto play turned off before the play
			// intent, so it starts on the track index sent in the intent.
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX", index);
			startService(intent);
	        // Clearing the title view makes the following updateNowPlaying write the new track's
	        // text.
	        titleView = null;
			// When the service is not bound, the play intent is also used to bind, and
			// onServiceConnected refreshes the controls once the connection arrives.
			if (!audioBound) {
			    audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
			    updateNowPlaying();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView list, View v, int position, long id) {
		// The row position plus listOffset gives the playlist index; a negative result is ignored.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(list, v, position, id);
	}

	// Settings ////////////////////////////////////////////////////////////////////////
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// Applies the mode to the service and to the activity's playlist, then stores the enum
		// name under "REPEAT_MODE" in the shared "galnotro.brazil.radio.AudioActivity"
		// preferences.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		SharedPreferences prefs = getSharedPreferences("galnotro.brazil.radio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String repeatModeString = repeatMode.name();
				editor.putString("REPEAT_MODE", repeatModeString);
				editor.commit();
			}
		}
		
		// The options menu passes null, so only the on-screen toggle shows a toast.
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the order on the activity's playlist and on the service's; when both hold the same
	 * instance it is simply set twice. The enum name is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.PlaylistOrder shuffle, String toastText) {
		if (playlist != null) {
			playlist.setOrder(shuffle);
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setOrder(shuffle);
		}
		SharedPreferences prefs = getSharedPreferences("galnotro.brazil.radio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String shuffleString = shuffle.name();
				editor.putString("PLAYLIST_MODE", shuffleString);
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Precedence: the activity's playlist, then the service's order, and SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder order = null;
		
		if (order == null) {
			if (playlist != null) {
				order = playlist.getOrder();
			} else if (audioService != null) {
				order = audioService.getPlaylistOrder();
			} else {
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		
		return order;
	}

	private void savePreferences() {
		// The first visible position and the top of its row view are saved. A partly scrolled row
		// has a negative top, and an empty list saves 0.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					// The player state name and the current index are stored only when a playlist
					// exists.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
    }
	
	// Context Menu ////////////////////////////////////////////////////////////////////

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because registerForContextMenu was called only on the list view.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The header and entries need a valid playlist index. Each entry's item id holds the raw
		// row, to which onContextItemSelected adds listOffset again; with listOffset 0, row 3
		// gives id 3 and index 3.
		int position = info.position + listOffset;
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
		    	menu.setHeaderTitle(item.getTitle());
		    	// Track info is offered only for an item that exists; the other entries appear
		    	// even when the header falls back to the generic title.
		    	menu.add(MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
	        } else {
		    	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        // The ringtone entry needs both the flag and a phone radio, as hasTelephony reports
	        // it.
	        if (ringtoneContextEnabled && hasTelephony()) {
	        	menu.add(MENU_SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationContextEnabled) {
	        	menu.add(MENU_SET_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmContextEnabled) {
	        	menu.add(MENU_SET_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
	        	menu.add(MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
	        }
		}
	}
	
	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	boolean success;
    	
    	// A menu item id of -1 carries no row, so the item goes to the superclass.
    	int id = item.getItemId();
    	if (id != -1) {
    		id = listOffset + id;
    		switch (item.getGroupId()) {
    		case MENU_SET_RINGTONE:
    			if (ringtoneContextEnabled) {
    				setRingtone(id, RingtoneManager.TYPE_RINGTONE);
    			}
    			break;
    		case MENU_SET_NOTIFICATION_SOUND:
    			if (notificationContextEnabled) {
    				setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
    			}
    			break;
    		case MENU_SET_ALARM_SOUND:
    			if (alarmContextEnabled) {
    				setRingtone(id, RingtoneManager.TYPE_ALARM);
    			}
    			break;
    		case MENU_SHARE:
    			if (shareEnabled) {
		    		Intent intent = null;
		    		if (playlist != null) {
		    			AudioItem audioItem = playlist.getItem(id);
		    			if (audioItem != null) {
		    				String shareText = getShareText(audioItem);
		    				// When getShareText finds nothing, the text names the app instead.
		    				if (shareText.length() == 0) {
		    					shareText = getString(R.string.listening_to, 
		    							ActionBarHelper.getAppName(this, actionBarTheme));
		    				}
				    		intent = new Intent(Intent.ACTION_SEND);
				    		intent.setType("text/plain");
				    		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		    			} else {
		    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    			}
		    		} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
			    	if (intent != null) {
				    	startActivity(intent);
			    	}
    			}
    			break;
    		case MENU_TRACK_INFO:
    			if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(id);
        			if (audioItem != null) {
        				boolean isStream = audioItem.getTrackType().isStream();
    	    			// The item is stored before showDialog, because onPrepareDialog reads it
    	    			// to choose and start the fetch.
    	    			trackInfoItem = audioItem;
    	    			showDialog(DIALOG_GETTING_TRACK_INFO);
        			}
    			}
    			break;
    		case MENU_DOWNLOAD_AND_PLAY:
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(id);
	    			// Downloads are offered only for downloadable items that are not streams.
	    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isStream()) {
				        // With the cache service bound it is called directly; otherwise an intent
				        // starts it with the item URI and the AUTOPLAY flag.
				        if (audioCacheService != null) {
		    				audioCacheService.download(audioItem.getUri(), false, true);
				        } else {
		    				Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", audioItem.getUri());
		    				intent.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", true);
		    				startService(intent);
				        }
	    			}
	    		}
				break;
    		case MENU_DOWNLOAD:
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(id);
	    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isStream()) {
				        if (audioCacheService != null) {
		    				audioCacheService.download(audioItem.getUri(), false, false);
				        } else {
		    				Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", audioItem.getUri());
		    				intent.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", false);
		    				startService(intent);
				        }
	    			}
	    		}
				break;
    		case MENU_CANCEL_DOWNLOAD:
	    		// Cancelling needs the bound cache service; without it nothing happens.
	    		if ((playlist != null) && (audioCacheService != null)) {
	    			AudioItem audioItem = playlist.getItem(id);
	    			if (audioItem != null) {
				        audioCacheService.cancelDownload(audioItem.getUri());
	    			}
	    		}
				break;
    		case MENU_PLAY:
	        	// MENU_PLAY and MENU_PLAY_NOW both start the chosen track at once.
	        	playTrack(id);
				break;
        	case MENU_PLAY_NOW:
            	playTrack(id);
        		break;
    		case MENU_PAUSE:
    			// Pause acts only when the chosen row is the service's current track on this same
    			// playlist.
    			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
		    		audioService.reset();
		    		audioService.setAutoPlay(false);
	    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
    			break;
    		case MENU_STOP:
    			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
		    		audioService.reset();
		    		audioService.setAutoPlay(false);
	    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    			}
    			break;
    		case MENU_SET_PRIORITY:
    			if ((audioService != null) && (playlist != null)) {
    				boolean changed;
					// For the current track the service first drops that item, then the cache
					// priority becomes 0. For another track only the priority changes, and only
					// while the cache service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
			    		audioService.reset();
			    		audioService.setAutoPlay(false);
		    			audioService.clearCurrent();
						if (audioCacheService != null) {
							audioCacheService.setPriority(playlist.getUri(id), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPriority(playlist.getUri(id), 0);
						changed = true;
					} else {
						changed = false;
					}
					// The rows are redrawn only when something changed.
					if (changed) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
        		}
				break;
    		case MENU_DELETE_CACHE:
    			if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(id);
	    			if (audioItem != null) {
				        if (audioCacheService != null) {
	    					audioCacheService.deleteCache(audioItem.getUri());
				        } else {
		    				Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", audioItem.getUri());
		    				startService(intent);
				        }
	    			}
        		}
				break;
    		default:
    			return super.onContextItemSelected(item);
    		}
    		// Every group handled in the switch reports success, even when a guard skipped the
    		// action.
    		success = true;
    	} else {
    		success = super.onContextItemSelected(item);
    	}
    	
    	return success;
    }
	
	// Dialogs ///////////////////////////////////////////////////////////////////////////////////

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_RESOLVE_LOCATION_ERROR:
			// The location error dialog comes from DialogFactory.
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
			// rows and scroll view.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
									.setTitle(R.string.track_info_dialog_title)
									.setView(trackInfoView)
								    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// OK and cancel both clear the flag, so the dialog is
											// not restored after a later rotation.
											showingTrackInfo = false;
										}
										
									})
								    .setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											showingTrackInfo = false;
										}
										
									});
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
		    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling only does work while a task exists. It cancels the task, forgets
					// the item and removes the dialog so the next showDialog creates it again.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
		    	
		    });
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// This runs on every showDialog, so it fills the view again each time the dialog opens,
		// including after rotation.
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// The title row is always shown, with a fallback text. The artist, album, year,
			// shoutcast and description rows each show their heading, line and text only when
			// their value is non-empty, and hide all three otherwise.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackTitle != null) && (trackTitle.length() > 0)) {
						textView.setText(trackTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, since scrolling before
							// the text is measured has no effect. trackInfoScrollY is either the
							// restored value or 0 for a fresh result.
							scrollView.post(new Runnable() {
				                @Override
								public void run() {
				                    scrollView.scrollTo(0, trackInfoScrollY);
				                }
				            });
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Opening the progress dialog starts the fetch: a stream uses MetadataTask on its URI,
			// an asset uses AssetInfoTask on its file descriptor, and anything else uses
			// FileTrackInfoTask on its URI. Every path ends by removing this dialog and showing
			// DIALOG_TRACK_INFO.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				boolean isStream = item.getTrackType().isStream();
				if (isStream) {
	    			trackInfoItem = item;
					MetadataTask.MetadataListener metadataListener = new MetadataTask.MetadataListener() {
						@Override
						public void onMetadataLoaded(final ShoutcastMetadata metadata) {
			    			removeDialog(DIALOG_GETTING_TRACK_INFO);
			    			trackInfoItem = null;
			    			// Without metadata only the item title is shown. Otherwise a song
			    			// title is appended after a blank line: title "Station" and song
			    			// "Song" give "Station", newline, newline, "Song".
			    			if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
				    			trackTitle = item.getTitle();
				    			trackShoutcast = "";
			    			} else {
			    				String newline = System.getProperty("line.separator");
				    			if (metadata.getSongTitle().length() > 0) {
					    			trackTitle = item.getTitle() 
													+ newline 
					    							+ newline
													+ metadata.getSongTitle();
				    			} else {
					    			trackTitle = item.getTitle();
				    			}
				    			// The status line reads online for any non-zero status, followed
				    			// by current and unique, peak and max listeners and bitrate, one
				    			// per line.
				    			trackShoutcast = (metadata.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) 
				    					+ newline
				    					+ getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())
				    					+ newline
				    					+ getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
				    					+ newline
				    					+ getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
				    					+ newline
				    					+ getString(R.string.metadata_bitrate, metadata.getBitrate());
			    			}
				    		// Stream info has no artist, album or year, so those rows are emptied
				    		// and hidden.
				    		trackArtist = "";
				    		trackAlbum = "";
				    		trackYear = "";
				    		trackDescription = item.getDescription();
				    		trackInfoScrollY = 0;
				    		showingTrackInfo = true;
				    		// The task reference is dropped before the dialog shows, so a later
				    		// cancel of the progress dialog has nothing to cancel.
				    		trackInfoTask = null;
			    			showDialog(DIALOG_TRACK_INFO);
						}
					};
		    		MetadataTask task = new MetadataTask(metadataListener);
		    		trackInfoTask = task;
		    		task.execute(new String[] { item.getUri() });
				} else {
	    			trackInfoItem = item;
					TrackInfoListener trackInfoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfoLoaded(TrackInfo trackInfo) {
			    			removeDialog(DIALOG_GETTING_TRACK_INFO);
			    			trackInfoItem = null;
			    			// File and asset info always keep the item's own title; a null result
			    			// only empties artist, album and year.
			    			trackTitle = item.getTitle();
			    			if (trackInfo != null) {
				    			trackArtist = trackInfo.getArtist();
				    			trackAlbum = trackInfo.getAlbum();
				    			trackYear = trackInfo.getYear();
			    			} else {
					    		trackArtist = "";
					    		trackAlbum = "";
					    		trackYear = "";
			    			}
		    				trackShoutcast = "";
				    		trackDescription = item.getDescription();
				    		trackInfoScrollY = 0;
				    		showingTrackInfo = true;
				    		trackInfoTask = null;
			    			showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoListener);
			    		trackInfoTask = task;
			    		try {
				    		// Asset names are relative to the playlist folder: folder F and URI
				    		// x.mp3 open the asset F/x.mp3. An empty or missing folder opens the
				    		// URI as given.
				    		String name = item.getUri();
				    		String folder = (playlist != null) ? playlist.getFolder() : null;
				    		if ((folder != null) && !"".equals(folder)) {
				    			name = folder + "/" + name;
				    		}
			    			task.execute(new AssetFileDescriptor[] { getAssets().openFd(name) });
			    		} catch (IOException e) {
			    			e.printStackTrace();
			    			trackInfoTask = null;
			    			trackInfoItem = null;
			    			if (handler != null) {
			        			// When the asset cannot be opened, the fallback runs as a later
			        			// message after this prepare returns. It removes the progress
			        			// dialog and shows the info dialog with the title and description
			        			// only.
			        			handler.post(new Runnable() {
			        				@Override
				    				public void run() {
						    			removeDialog(DIALOG_GETTING_TRACK_INFO);
						    			trackInfoItem = null;
						    			trackInfoTask = null;
						    			trackTitle = item.getTitle();
					            		trackArtist = "";
					            		trackAlbum = "";
					            		trackYear = "";
						    			trackShoutcast = "";
					            		trackDescription = item.getDescription();
					            		trackInfoScrollY = 0;
					            		showingTrackInfo = true;
						    			showDialog(DIALOG_TRACK_INFO);
				    				}
			    				});
			    			}
			    		}
					} else {
						// Any item that is neither a stream nor an asset is read from the URI as a
						// file.
						FileTrackInfoTask task = new FileTrackInfoTask(trackInfoListener);
			    		trackInfoTask = task;
			    		task.execute(new String[] { item.getUri() });
					}
				}
			} else if (handler != null) {
    			handler.post(new Runnable() {
    				@Override
    				public void run() {
		    			removeDialog(DIALOG_GETTING_TRACK_INFO);
				    	Toast.makeText(Radio107566.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    				}
    			});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Ringtones ///////////////////////////////////////////////////////////////////////
	
	private boolean hasTelephony() {
    	// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
    	// false.
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid, item not
	 * a stream, and for a ringtone a phone radio. Only then does SetRingtoneService get the item,
	 * the folder and the type; each failed check shows its own message instead.
	 */
	private void setRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
	        	AudioItem audioItem = null;
	        	boolean isLive = false;
	        	if (playlist.isValidIndex(position)) {
	        		audioItem = playlist.getItem(position);
	        	}
				if (audioItem != null) {
					isLive = audioItem.getTrackType().isStream();
				}
				if (audioItem != null) {
					if (isLive) {
				    	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
			    		Intent intent = new Intent(this, SetRingtoneService.class);
			    		intent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
			    		intent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			    		intent.putExtra("galnotro.brazil.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			    		startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
		    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that onContextItemSelected passes in; any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

    // Sharing /////////////////////////////////////////////////////////////////////////
    
    private Intent createShareIntent() {
		// While the service has a track, the text is the listening_to string with the now-playing
		// text, unless that text equals no_track, followed by the URI for a remote item. Otherwise
		// the activity playlist's current item is used through getShareText, which wraps its text
		// itself. An empty result falls back to the app name.
		String shareText = "";
		if ((audioService != null) && audioService.hasTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.isRemote()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			shareText = getShareText(playlist.getCurrentItem());
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, 
					ActionBarHelper.getAppName(this, actionBarTheme));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
    }
    
	/**
	 * The text builds as title (artist, album, year), using only the parts present. For example:
	 * "Song (Band, Record, 1999)". A stream adds its URI. A missing title shares the URI alone.
	 * A non-empty result is wrapped in the listening_to string; an empty one stays empty for the
	 * app-name fallback.
	 */
	private String getShareText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			shareText = item.getTitle();
			if ((shareText != null) && (shareText.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					shareText += " (";
					if (hasArtist) {
						shareText += artist;
						// Artist missing, album "Record" and year "1999" take the album branch and
						// give "Song (Record, 1999)"; only a year gives "Song (1999)".
						if (hasAlbum) {
							shareText += ", " + album;
						}
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasAlbum) {
						shareText += album;
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasYear) {
						shareText += year;
					}
					shareText += ")";
				}
				if (item.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item.getUri();
				}
			} else {
				// A title of null or "" with a non-empty URI makes the URI the whole text, which
				// is then wrapped like any other.
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					shareText = item.getUri();
				} else {
					shareText = "";
				}
			}
		}
		return (shareText.length() > 0) ? getString(R.string.listening_to, shareText) : "";
	}
	
	// UI //////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onClick(View v) {
    	if (v != null) {
            int id = v.getId();
    		// Play hands the playlist to the service and starts at the playlist's current index,
    		// or at 0 without a playlist. Unlike playTrack it leaves auto play as the service has
    		// it.
    		if (id == R.id.play) {
            	if (audioService != null) {
            		audioService.setPlaylist(playlist);
		    		audioService.reset();
    				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				intent.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	            	intent.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
    				startService(intent);
            	}
            } else if (id == R.id.pause) {
            	if (audioService != null) {
        			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            	}
            } else if (id == R.id.stop) {
            	if (audioService != null) {
            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	}
            } else if (id == R.id.prev) {
            	// While the service plays this playlist, previous and next go to the service.
            	// Otherwise only the activity's playlist index moves and the list is redrawn,
            	// without starting playback.
            	if (isPlaylistActive()) {
        			startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        		} else if (playlist != null) {
        			playlist.previous();
        	        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
        	        if (listAdapter != null) {
        	        	listAdapter.notifyDataSetChanged();
        	        }
        		} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
            } else if (id == R.id.next) {
            	if (isPlaylistActive()) {
        			startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        		} else if (playlist != null) {
        			playlist.advance(Playlist.AdvanceMode.MANUAL);
        	        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
        	        if (listAdapter != null) {
        	        	listAdapter.notifyDataSetChanged();
        	        }
        		} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
    		} else if (id == R.id.indicator_shuffle_box) {
    			if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                	setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			} else {
                	setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    		} else if (id == R.id.indicator_repeat_box) {
    			// Each tap moves repeat one step through OFF, ONE_TRACK, ALL_TRACKS and back to
    			// OFF. Without a playlist it starts from OFF.
    			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
    			switch (repeatMode) {
    			case OFF:
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    				break;
    			case ONE_TRACK:
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    				break;
    			case ALL_TRACKS:
                	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
    				break;
    			default:
    				break;
    			}    		
    		}
    	}
	}

	// Progress /////////////////////////////////////////////////////////////////////////
	
	/*
	 * Wait until the action bar is ready, then start the progress bar
	 * (or show it if it's already started)
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			// Before the menu is built, as in onCreate, only the flag is set.
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Removes the spinner if the item exists and clears any deferred request, so a menu created
	 * later does not show it.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
    	startProgressWhenReady = false;
	}
	
	/*
	 * =========================================================================
	 * Misc 
	 * =========================================================================
	 */
	
	private void updateNowPlaying() {
		// Acts only while the service plays this activity's playlist. It sets the title, the time
		// and the pending tick, then the buttons.
		if ((audioService != null) && isPlaylistActive()) {
	        if (audioService.hasTrack()) {
	            // The title is written only when the view has not been cached yet; playTrack and
	            // onStop clear the cache to force this write.
	            if (titleView == null) {
			        setTrackTitle(audioService.getNowPlayingText());
	            }
	            int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
	            // Starts the progressUpdater chain in place of any pending one. It stops by itself
	            // when playback stops.
	            if (audioService.isPlaying() && currentTimeView != null) {
	                currentTimeView.removeCallbacks(progressUpdater);
	                currentTimeView.postDelayed(progressUpdater, 1000);
	            }
	        } else {
	        	setTimeText("0:00");
	        }
	    	// The buttons follow the service's playing state on both branches.
	    	updatePlayButtons(audioService.isPlaying());
		}
	}
	
	private boolean isPlaylistActive() {
		boolean active;
		if ((audioService == null) || (playlist == null)) {
			active = false;
		} else {
			// Active means the service's playlist counts as the same playlist as the activity's,
			// under Playlist.isSamePlaylist.
			Playlist servicePlaylist = audioService.getPlaylist();
			active = playlist.isSamePlaylist(servicePlaylist);
		}
		return active;
	}
	
	// Playlist /////////////////////////////////////////////////////////////////////////

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load the saved playlist file. The answer comes back as
		// PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
		Intent intent = new Intent("galnotro.brazil.radio.Radio107566.PlaylistManager.action.LOAD", null, this, Radio107566_PlaylistManager.class);
		intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107566_playlist.json");
		intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void savePlaylist() {
		// The manager reads the playlist from its static field, so it has to be set before the
		// save intent is sent.
		Intent intent = new Intent("galnotro.brazil.radio.Radio107566.PlaylistManager.action.SAVE", null, this, Radio107566_PlaylistManager.class);
		intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107566_playlist.json");
		Radio107566_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Synchronize the current track between the service's playlist and the new one, then hand it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already holds a playlist, the current track is carried over to the new
		// playlist before the service takes it. The service then switches to newPlaylist and is
		// reset.
		if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
            	Playlist.checkState();
            	// When the service holds the very same object as the activity's old playlist, no
            	// index is carried over and only the playback state is copied.
            	if (!audioPlaylist.isIdentical(playlist)) {
            		// A service playlist from another source is left untouched, and the method
            		// returns before the hand-over.
            		if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
            			return;
            		}
        			int index = audioPlaylist.getCurrentIndex();
        			// The service's index is kept when its item matches the service's current
        			// item. Otherwise the current item is searched for in newPlaylist, first as an
        			// item and then by URI. For example, if the service is at index 4 but its
        			// current item sits at 2 in the new playlist, index becomes 2.
        			if ((index == -1) || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
        				AudioItem audioItem = audioService.getCurrentItem();
            			if (audioItem != null) {
            				index = newPlaylist.indexOf(audioItem);
            				if (index == -1) {
            					index = newPlaylist.indexOfUri(audioItem.getUri());
            				}
            			} else {
            				index = -1;
            			}
        			}
					// An index of -1, or one that is invalid in the new playlist, leaves
					// newPlaylist's own current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
            	}
				newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
			audioService.reset();
		}
	}

	// UI ///////////////////////////////////////////////////////////////
	
	private void updatePlayButtons(boolean isPlaying) {
		// The buttons show the playing state only while the service plays this playlist; for
		// another playlist Play stays visible.
		isPlaying = isPlaying && isPlaylistActive();
        if (playButton == null) {
	        playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
	    	if (isPlaying) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
	    	if (isPlaying) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}
	
	private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // The toast is created on the first message and reused, so new text replaces the old
            // text on screen.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
	            statusToast.setText(text);
	            statusToast.show();
            }
        }
	}
	
	/**
	 * Looks the view up until it is found; while it is missing, the text is dropped.
	 */
	private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
	}
	
	private void setTrackTitle(String text) {
		// statusText changes even when no title view is found, so the text is still saved with the
		// instance state.
		statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
        	titleView.setText(text);
        }
	}
	
	// Services ///////////////////////////////////////////////////////////////
	
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service broadcasts, but only while the service plays this activity's
         * playlist; broadcasts about any other playlist are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if (isPlaylistActive()) {
                if ("galnotro.brazil.radio.broadcast.STATE_CHANGED".equals(action)) {
                    String name = intent.getStringExtra("galnotro.brazil.radio.extra.STATE");
                    intent.getIntExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to match a PlaybackState constant name
                    // exactly; a missing or unknown name throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                    switch (state) {
                    // Playing refreshes the title, time and buttons, and ends any blinking with
                    // the time left visible.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
		                if (blinkController != null) {
		                	if (currentTimeView != null) {
				                blinkController.stop();
				                currentTimeView.setVisibility(View.VISIBLE);
				        	}
		                }
                        break;
                    // Stopped resets the seek bar and the time, shows Play, ends blinking and
                    // blanks the title unless it already shows no_track.
                    case Stopped:
        				if (seekBar == null) {
        					seekBar = (SeekBar) findViewById(R.id.seekbar);
        				}
        				if (seekBar != null) {
        					seekBar.setProgress(0);
        				}
        				setTimeText("0:00");
        				updatePlayButtons(false);
        				if (blinkController != null) {
        					if (currentTimeView != null) {
        						blinkController.stop();
        						currentTimeView.setVisibility(View.VISIBLE);
        					}
        				}
        				if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
        					setTrackTitle("");
        				}
                        break;
                    // Paused shows Play and starts the time blinking until the next Playing,
                    // Stopped or Preparing state.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) {
                        	blinkController.start();
                        }
                        break;
                    // Preparing shows the new now-playing text and the Pause button at once, and
                    // resets the time to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkController != null) {
                        	if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                        	}
                        }
                        if (seekBar != null) {
                        	seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                    	break;
                	}
        			// The rows are redrawn after every state change, so their state indicators
        			// follow the service.
        			BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
        			if (listAdapter != null) {
        				listAdapter.notifyDataSetChanged();
        			}
                } else if ("galnotro.brazil.radio.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
	                    int position = intent.getIntExtra("galnotro.brazil.radio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
	                    int position = intent.getIntExtra("galnotro.brazil.radio.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
                } else if ("galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    AudioService audio = audioService;
                    String text = intent.getStringExtra("galnotro.brazil.radio.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped, any other incoming
                    // text blanks the title unless it already shows no_track.
                    if ((text == null) || (text.length() == 0)) {
                    	text = getString(R.string.no_track);
                    } else if ((audio != null) && (audio.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        	text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("galnotro.brazil.radio.broadcast.TRACK_CHANGED".equals(action)) {
                	// Nothing to do
                } else if ("galnotro.brazil.radio.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("galnotro.brazil.radio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                    	setTrackTitle(errorMessage);
                    }
                }
			}
        }
    }
    
    /**
     * Receiver for cache broadcasts; its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	Radio107566 activity;
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Cache broadcasts need no handling in this activity
        }
    	
    }
    
    /**
     * Receiver for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, registered in
     * onStart; its onReceive does nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Ringtone broadcasts need no handling in this activity
        }
    }
    
    /**
     * Takes the manager's results: a loaded or expanded playlist replaces the activity's, a failed
     * load starts an expand, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        	if ("galnotro.brazil.radio.Radio107566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// Computed before the playlist is replaced. It is true when the service is bound
        		// and holds either no playlist or the same one as the activity's old playlist; a
        		// service on another playlist gives false.
        		boolean pushToService = (audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
    			// Repeat mode and order are read from the old playlist so the new one keeps what
    			// the user chose.
    			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
    			Playlist.PlaylistOrder order = getShuffleMode();
    			// The manager hands the result over through a static field. It replaces the
    			// activity's playlist, with the current repeat mode and order.
    			Playlist newPlaylist = Radio107566_PlaylistManager.getCurrentPlaylist();
        		if (newPlaylist != null) {
    				Radio107566.this.playlist = newPlaylist;
    				Radio107566.this.playlist.setRepeatMode(repeatMode);
        			Radio107566.this.playlist.setOrder(order);
        			// The current track is carried over first, then the list is repointed and the
        			// new playlist is saved back through the manager.
        			syncServicePlaylist(Radio107566.this.playlist);
        			setupList(getListView());
        			savePlaylist();
	    			// A service that was on the old playlist, or on none, is pointed at the new
	    			// instance and reset.
	    			if (pushToService) {
	                    audioService.setPlaylist(Radio107566.this.playlist);
            			audioService.reset();
	    			}
        			// The controls are refreshed, and the time resumes blinking if the service is
        			// paused on this playlist.
        			updateNowPlaying();
        			if ((audioService != null) && isPlaylistActive()) {
        	            if (audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null) {
        	            	blinkController.start();
        	            }
        	        }
        		}
        	} else if ("galnotro.brazil.radio.Radio107566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
        	} else if ("galnotro.brazil.radio.Radio107566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		boolean pushToService = (audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
    			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
    			Playlist.PlaylistOrder order = getShuffleMode();
    			Playlist newPlaylist = Radio107566_PlaylistManager.getCurrentPlaylist();
        		if (newPlaylist != null) {
    				Radio107566.this.playlist = newPlaylist;
    				Radio107566.this.playlist.setRepeatMode(repeatMode);
        			Radio107566.this.playlist.setOrder(order);
        			syncServicePlaylist(Radio107566.this.playlist);
        			setupList(getListView());
	    			if (pushToService) {
	                    audioService.setPlaylist(Radio107566.this.playlist);
            			audioService.reset();
	    			}
        		}
				hideRefreshProgress();
        	} else if ("galnotro.brazil.radio.Radio107566.PlaylistManager.broadcast.ERROR".equals(action)) {
        		// valueOf throws for a status name that is not a PlaylistStatus constant. Only
        		// ERROR_EXPANDING has an effect.
        		String statusString = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS");
        		if (statusString != null) {
        			PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
        			switch (playlistStatus) {
        			case ERROR_EXPANDING:
        				hideRefreshProgress();
        				break;
        			default:
        				break;
        			}
        		}
            }
        }
    }

	/**
	 * Background pass that reconciles cache entries with the playlist through the activity field.
	 * It clears cached flags whose files are gone or not kept, stops PLAYING or STREAMING marks on
	 * tracks that are not current, queues downloads for QUEUED items when auto download is on, and
	 * marks the current track from the service's state. The result says whether the list needs
	 * redrawing.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Radio107566 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true when any entry changes; onPostExecute redraws the list only in that
			// case.
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
		        // Both preferences are read once before the loop, so the whole pass uses the same
		        // settings.
		        boolean keepFiles = CachePreferences.isCacheEnabled();
		        boolean autoCache = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					boolean samePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
					// When the service is on another playlist, the empty item stands in as
					// current, so isSameAs gives false for every row and no row is marked current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					// The loop checks for cancellation before each item, so onStop's cancel ends
					// the pass between items.
					for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
				    		String uri = audioItem.getUri();
				    		boolean current = audioItem.isSameAs(currentItem);
				    		if (activity.audioCacheService.hasItem(uri)) {
					        	CacheItem cacheItem = activity.audioCacheService.getItem(uri);
				            	if (cacheItem.isCached()) {
					        		// A cached mark is kept only when caching is enabled and the
					        		// file exists at the cache service's path; otherwise the flag
					        		// is cleared.
					        		if (keepFiles && (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(activity.audioCacheService.getPath(uri)).exists()) {
					                    // don't remove it
					        		} else {
					        			activity.audioCacheService.setCached(uri, false);
					        			changed = true;
					        		}
				            	}
				            	CacheItem.CacheState state = cacheItem.getState();
				            	// With auto download on and the entry QUEUED, the download starts,
				            	// provided the item is downloadable and not a stream. In every
				            	// other case an entry marked PLAYING or STREAMING that is not the
				            	// current track becomes STOPPED.
				            	if (!autoCache || (state != CacheItem.CacheState.QUEUED)) {
					            	if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
					            		if (!samePlaylist || !current) {
						        			activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
						        			changed = true;
					            		}
					            	}
					            } else {
				            		if (audioItem.isDownloadable() && !audioItem.getTrackType().isStream()) {
				                		activity.audioCacheService.download(audioItem.getUri(), false, false);
				                	}
				            	}
					        }
				    		// The current track's entry follows the service: STREAMING or PLAYING
				    		// while playing, PAUSED while paused, and no change otherwise.
				    		if (samePlaylist && current) {
				    			if (activity.audioService.isPlaying()) {
				    				if (activity.audioService.isStreaming()) {
				        				activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
					        			changed = true;
				    				} else {
				        				activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
					        			changed = true;
				    				}
				    			} else if (activity.audioService.isPaused()) {
			    					activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
					        		changed = true;
				    			}
				    		}
				        }
					}
				} else {
					// With no service bound, only the cached flags are checked; playback marks are
					// left as they are.
					int playlistSize = activity.playlist.size();
					for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
				    		String uri = audioItem.getUri();
				    		if (activity.audioCacheService.hasItem(uri)) {
					        	CacheItem cacheItem = activity.audioCacheService.getItem(uri);
				            	if (cacheItem.isCached()) {
					        		if (keepFiles && (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(activity.audioCacheService.getPath(uri)).exists()) {
					                    // don't remove it
					        		} else {
					        			activity.audioCacheService.setCached(uri, false);
					        			changed = true;
					        		}
				            	}
					        }
						}
					}
				}
			}
			// The result travels as an Object because the task is declared without type
			// parameters.
			return new Boolean(changed);
		}
		
	    @Override
	    protected final void onPostExecute(Object result) {
	    	// No redraw after a cancel, or when nothing changed.
	    	if (!isCancelled() && ((Boolean) result).booleanValue()) {
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
	    	}
	    }
	    
	    @Override
	    protected final void onCancelled() {
	    }
	}

}
