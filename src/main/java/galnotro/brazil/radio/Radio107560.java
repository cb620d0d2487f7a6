/*
 * Runs a list screen for one radio station's playlist and drives an AudioService that does the
 * playback. The activity binds to AudioService in onStart and unbinds in onStop. When the binding
 * arrives, onServiceConnected either adopts the service's playlist if it comes from the same
 * source, or hands its own playlist to the service. Expandable playlists are loaded, expanded and
 * saved by sending intents to Radio107560_PlaylistManager, whose broadcasts come back to
 * PlaylistManagerReceiver. AudioServiceReceiver updates the title, time, buttons and blinking only
 * while the service plays this activity's playlist, and track details are fetched in the
 * background behind a progress dialog.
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
 * Shows the station's playlist and provides playback controls for it.
 */
public class Radio107560 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog. Id 0 is already
     * taken there by the DialogFactory dialog, so any new id must differ from 0 and from these
     * two.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Nearly every playback path checks it for
     * null first, because clicks, menu actions and broadcasts can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Filled in by cacheServiceConnection. While audioCacheService is null, the context-menu
     * download and delete actions fall back to sending intents to AudioCacheService instead of
     * calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * True when the resource arrays describe a playlist that the PlaylistManager must expand. It
     * decides whether onRestart reloads, whether onStop saves and whether the refresh action
     * appears. It is saved in the instance bundle so it survives rotation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh that has a playlist starts
     * playback at track 0 and clears the flag. onCreate resets it to false on every creation.
     */
    private boolean pendingPlaybackSync;

    /** Holds a reference to the current playlist */
    private Playlist playlist;

    /**
     * Released in onDestroy by clearing both its image and its background drawable.
     */
    private ImageView backgroundImage;
    /**
     * Inflated in onCreateDialog and kept so that onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    private PlaylistLoader playlistLoader;
    /**
     * Cancelled with interruption allowed and dropped in onStop, so no sync runs while the
     * activity is stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Static, so it is shared by every instance of this activity; onCreate builds the "list"
     * options from it for the action bar.
     */
    private static ActionBarHelper.ThemeBuilder sMenuOptions = new ActionBarHelper.ThemeBuilder();

    /**
     * -1 marks the theme color as not yet resolved. onCreate asks ActionBarHelper only in that
     * case, so a value set earlier is kept.
     */
    int themeColor = -1;
    private static boolean sFirstRun = true;
    /**
     * Created once by showToast and then reused by replacing its text. Quick repeated shuffle or
     * repeat toggles therefore reuse one toast instead of creating a new one each time.
     */
    private Toast statusToast = null;

    // Track info dialog state
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text. It is restored by a posted scrollTo in
     * onPrepareDialog and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * A null or empty value in any of these fields hides that field's heading, underline and text
     * in the dialog. All six fields are stored in the instance bundle under their own keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is saved as "GettingTrackInfo", so a re-created
     * activity knows that a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy, and set to null when its result has been shown.
     */
    TrackInfoTask trackInfoTask;

    // Cached references to controls
    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeText. It is also the view on which positionUpdater and the blink
     * visibility work.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by resetSeekBar and set to null in onStop. The position code handles both
     * states.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept. Otherwise it is null, and
     * showRefreshProgress then only records a pending request.
     */
    private MenuItem refreshMenuItem;

    // Service binding state
    private boolean audioServiceBound = false;
    /**
     * bindRequested blocks a second bindService while the connection callback is still
     * outstanding. onStop unbinds when either flag is set and then clears both.
     */
    private boolean bindRequested = false;

    // Context menu and sharing options
    private boolean canSetRingtone = false;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting. hasShareAction decides whether the
     * share item stays in the options menu.
     */
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean hasShareAction = false;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set to null in onStop. Each start and stop pair therefore holds one
     * registration per receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Flipped on every blink tick. A tick shows the time when this is true and hides it when it is
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. It is used to move dialog changes
     * out of onPrepareDialog.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Set in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainedConfig; // True while the activity is being re-created for a configuration change
    /**
     * Added to list positions to turn them into playlist indexes in the click and context-menu
     * handlers. With 0, row 3 maps to track 3.
     */
    private int listOffset;
    /**
     * The display rotation read at the end of onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    // Save state across layout changes
    private String statusText;
    /**
     * List scroll state. It is taken from onRestoreInstanceState or onSaveInstanceState, applied
     * once in onResume and then set to null.
     */
    private Parcelable savedListState;

    /**
     * On connect, stores the service, refreshes the now-playing display and then reconciles the
     * two playlists. If the service already holds a non-empty playlist from the same source, the
     * activity adopts the service's copy and points the adapter at it. If the service holds none
     * or an empty one, the activity's playlist is pushed to the service. Both paths reset the
     * service and set autoplay to false.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type fails here with
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).getService();
            audioServiceBound = true;
            updateNowPlaying();
            // Blinks the time when the service is paused on this activity's playlist. This matches
            // what the Paused case in AudioServiceReceiver does.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the sources differ, the activity keeps its own list and the service
                    // keeps its other playlist untouched.
                    if (playlist.matchesSource(servicePlaylist)) {
                        // Use the service's copy of the playlist
                        playlist = servicePlaylist;
                        audioService.reset();
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.reset();
                    audioService.setAutoPlay(false);
                }
                // The flag is used up here only when a playlist exists. Otherwise it stays set
                // until refreshListAdapter runs with a service.
                if (pendingPlaybackSync) {
                    playTrackAt(0);
                    pendingPlaybackSync = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so null
            // checks on it still pass after a disconnect.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            cacheServiceBound = true;
            // Every connection points the cache service at this station's own cache file name.
            audioCacheService.switchCacheFile("Radio107560_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader reference is dropped along with the cache binding.
            playlistLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // BlinkController sets the rate of these ticks. Each tick toggles between VISIBLE and
        // INVISIBLE, and stopBlinking sets the view back to VISIBLE so a stop does not leave the
        // time hidden.
        @Override
        public final void run() {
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

    // Refreshes the playback position once a second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop reschedules itself 1000 ms later only while the service reports isPlaying,
            // so it ends by itself on pause or stop. A position of -1 means no position is known
            // and shows as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // The seek bar receives the -1 unchanged; only the text is replaced with
                        // 0:00.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar, only the time text is updated, and the next tick is
                    // posted on currentTimeView instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the UI and restores dialog and refresh state from the bundle, then chooses how to
        // get the playlist. If the PlaylistManager is idle and the playlist is expandable, it
        // requests a load. If the playlist is not expandable, it builds it directly from resource
        // arrays. If the manager is already busy, it only shows progress and waits for the
        // manager's broadcast.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Load controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub at run time. An inflated id of -1
        // (View.NO_ID) keeps the inflated root's own id, and a failed inflate hides the stub.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);

            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
            	// If ColorParser rejects the string with IllegalArgumentException, the catch keeps
            	// the layout's own text color.
            	try
            	{
            		TextView trackTitle = (TextView) controlsView.findViewById(R.id.track_title);
            		if (trackTitle != null) trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
            	}
            	catch(IllegalArgumentException e)
            	{
            		// Keep the default text color
            	}
            }
        }

        // Each button is looked up only while its field is null. onClick then handles these three,
        // together with prev, next and the two indicator boxes, by view id.
        if (playButton == null) {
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
        
        if (themeColor == -1) {
            themeColor = ActionBarHelper.getThemeColor(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.applyOptions(actionBar, false, sMenuOptions.build(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeColor);
        }
        
        ListView listView = getListView();
        // Registering the list makes long presses open onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        ImageLoader.load(backgroundImage,
                    getResources(),
                    R.drawable.radio107560_background_image);
            
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            // The ARGB value has alpha 0x7F, which is 127 of 255 and so about half transparent.
            // This lays a dim gray layer over the background image.
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }

        // Becomes true when the bundle shows a lookup in progress or a track info dialog open. It
        // is used below to choose a max age of 0.
        boolean trackInfoPending = false;

        // See if we're being re-created after a rotation or focus loss
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item alone is enough. For example, a lookup interrupted by rotation
            // gives true even though showingTrackInfo is false.
            trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
                        
            // Restores the refresh flags, so onCreateOptionsMenu rebuilds the same refresh item
            // and progress state after rotation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaybackSync = false;

        // See if a playlist has already been loaded (or is loading)
        boolean playlistLoading = Radio107560_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistLoading) {
            // See if we need to load/expand the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio107560_track_types, R.array.Radio107560_track_files);
            if (playlistExpandable) {
                // Display a refresh menu item on the actionbar
                refreshActionPending = true;
                long maxAge = 0;
                // A max age of 0 is sent while a track info dialog is open or being fetched.
                // Otherwise the max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L; // one day
                }
                requestPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, so the
                // adapter can be filled before any service or manager replies.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                playlist = builder.setFolder("Radio107560/radio_playlist_481062_522223_107560")
                        .addTracks(this, 
                                R.array.Radio107560_track_files, 
                                R.array.Radio107560_track_titles, 
                                R.array.Radio107560_track_descriptions, 
                                R.array.Radio107560_track_types)
                        .setSource(Playlist.PlaylistSource.AUTOMATIC)
                        .setOrder(getShuffleMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                refreshListAdapter(listView);

            }
        } else {
            // Get the latest playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio107560_track_types, R.array.Radio107560_track_files);
                refreshActionPending = playlistExpandable;
            }

            // If an expansion is already running, the spinner is requested now and shows once the
            // menu exists.
            if (Radio107560_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityTracker.activityCreated(this);
        ActivityHelper.setUp(this);
        
        // Stores the current display rotation in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        // Each time the activity becomes visible, this binds to the service and registers the
        // three receivers. onStop undoes each of these steps, so changes to one method must be
        // mirrored in the other.
        super.onStart();

        ActivityTracker.activityStarted(this);
        
        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.applyTheme(actionBar, themeColor);

        // Get the playback type from preferences
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to service
        if (!audioServiceBound && !bindRequested) {
            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            bindRequested = true;
            Intent service = new Intent("galnotro.brazil.radio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            service.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Get notifications from AudioService
        if (audioServiceReceiver == null) {
            // Listens for the five service broadcasts in the default category.
            // AudioServiceReceiver acts on them only while the service plays this activity's
            // playlist.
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

        if (setRingtoneReceiver == null) {
            // Listens for the ringtone result and ringtone error broadcasts that follow the
            // request sent by setRingtone.
            IntentFilter filter = new IntentFilter("galnotro.brazil.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("galnotro.brazil.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Get notifications from PlaylistManager 
        if (playlistManagerReceiver == null) {
            // Listens for the playlist load, not-loaded, save, expand and error results of the
            // requests that this activity sends to the manager.
            IntentFilter filter = new IntentFilter("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Display the current playback position 
        updateNowPlaying();

    }

    /** {@inheritDoc} */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status starts a new
        // expansion, and a SAVED status sends a load request with a one-day max age; other
        // statuses do nothing.
        if (playlistExpandable) {
            ActivityTracker.activityRestarted();
            PlaylistStatus status = Radio107560_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // one day
                requestPlaylistLoad(maxAge);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        // The saved scroll state is applied once and then dropped, so later resumes keep whatever
        // scroll the user has now.
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        ActivityTracker.activityResumed(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        ActivityTracker.backPressed(this);
        super.onBackPressed();
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        // Writes the scroll position and player state to preferences on every pause, so that
        // refreshListAdapter can restore them.
        ActivityTracker.activityPaused(this);
        super.onPause();

        // Save the current position in the list
        savePlaylistPosition();

        retainedConfig = false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onUserLeaveHint() {
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding this playlist.
        if (playlistExpandable && !Radio107560_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any background tasks
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the AudioService
        if (audioServiceBound || bindRequested) {
            // The unbind also runs when a bind was only requested and has not connected yet, which
            // keeps the pair balanced.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Stop the position updater and the blinker; onStart's rebind starts them again
        stopBlinking();
        // Pending position ticks on the time view are removed here; updateNowPlaying posts them
        // again after the next start.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }

        // Release references to the controls
        trackTitleView = null;
        // Dropping the cached views makes the next setTrackTitle and resetSeekBar look them up
        // again.
        seekBar = null;
        // Clears any spinner and pending-progress flag. A later PLAYLIST_EXPANDED broadcast
        // therefore has nothing left to hide.
        hideRefreshProgress();
        ActivityTracker.activityStopped(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {

        ActivityTracker.activityDestroyed(this);
        
        super.onDestroy();

        // Cancel background tasks
        if (trackInfoTask != null) {
            // The lookup is cancelled and the pending item dropped before the activity goes away,
            // so no later callback refers to it.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Discard service reference
        audioService = null;

        if (backgroundImage != null) {
            // Both drawables are cleared so the view no longer holds the loaded background image.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being re-created for a configuration change.
        retainedConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is kept in the field as well as in the bundle. A stop and start without
        // re-creation still restores it in onResume.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        
        // Keep track of any pending track info requests
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Keep track of whether we've got a dialog open
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is not written again, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh button states
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status line text;
        outState.putString("StatusText", statusText);

    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        savedListState = savedInstanceState.getParcelable("listState");

    }

    /**
     * Expands the playlist by sending a request to the PlaylistManager
     */
    private void expandPlaylist() {
        // Send intent to expand the latest playlist
        Intent intent = new Intent("galnotro.brazil.radio.Radio107560.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio107560_PlaylistManager.class);
        // The shell playlist carries folder, order, repeat mode and owner but no tracks. The
        // intent carries the resource ids of the four track arrays, the playlist file name and the
        // save-after-expanding flag.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        Playlist shellPlaylist = builder.setFolder("Radio107560/radio_playlist_481062_522223_107560")
                .setSource(Playlist.PlaylistSource.AUTOMATIC)
                .setOrder(getShuffleMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (shellPlaylist != null) {
            Radio107560_PlaylistManager.setPlaylist(shellPlaylist);
            intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107560_track_files);
            intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107560_track_titles);
            intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107560_track_descriptions);
            intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107560_track_types);
            intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107560_playlist.json");
            intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
            // hides it.
            showRefreshProgress();
        } else {
            // If the builder gives no playlist, the user is told and the list is redrawn with
            // whatever playlist is already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Refreshes the view
     * 
     * @param listView List view used by the UI
     */
    private void refreshListAdapter(ListView listView) {
        // The adapter is created once; after that it only receives the new playlist, so the list
        // view keeps the same adapter across playlist swaps.
        if (listView != null) {
            // Create a new adapter
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        playlist,
                        R.layout.audio_list_row_radio107560);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // Restore the index/position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Because && binds tighter than ||, playback starts at track 0 when the service is
            // stopped, or when it is paused on a different playlist. A service that is playing, or
            // paused on this playlist, is left alone.
            if (pendingPlaybackSync && playlist != null && audioService != null) {
                // See if we're on the same track
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Start from the first track if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
                    playTrackAt(0);
                }

                pendingPlaybackSync = false;
            }
        }
    }

    /**
     * Starts PlayerService on the item at the requested index
     */
    private void playTrackAt(int index) {
        // Marks the index as current, hands the whole playlist to the service and starts it with a
        // play intent that carries the index. The item is read through the list adapter, so an
        // adapter must be set before this is called.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.reset();

                // Tell the service to start playback at the requested index
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX", index);
                startService(intent);

                // Let updateNowPlaying() refresh the title
                trackTitleView = null;

                // Bind to service
                if (!audioServiceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Turns the row into a playlist index; negative results are ignored.
        int offset = listOffset + position;
        if (offset >= 0) {
            playTrackAt(offset);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Saves and sets the specified repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Set the current mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Save it
        SharedPreferences preferences = getSharedPreferences("galnotro.brazil.radio.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a toast
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }

    }

    /**
     * Saves and sets the specified shuffle mode
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String toast) {
        // Order is kept on the playlist objects, so it is set on the local list and also on the
        // service's list, which may be a different object. The name is stored under PLAYLIST_MODE,
        // and an empty toast text shows nothing.
        if (playlist != null) {
            playlist.setOrder(mode);
        }

        // Set the AudioService's shuffle mode
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setOrder(mode);
        }

        // Save it
        SharedPreferences preferences = getSharedPreferences("galnotro.brazil.radio.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a toast
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        // Takes the order from the local playlist, otherwise from the service, and falls back to
        // SEQUENTIAL when neither exists.
        Playlist.PlaylistOrder mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getOrder();
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the position of the start of the list and the currently-playing position
     */
    private void savePlaylistPosition() {
        // Get scroll position
        int pos = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null ? 0 : v.getTop());

        // Save scroll position, along with player state and position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                editor.putInt("listTop", top);

                // Save player state
                if (playlist != null) {
                    // The current track and player state are stored only when a playlist exists;
                    // otherwise only the scroll values are written.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        // The share item from the radio menu stays only when hasShareAction is set. Its provider
        // gets a history file and a share intent built now, so the intent reflects what was
        // playing when the menu was created.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (hasShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) share.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The default menu items are added after the radio items.
        inflater.inflate(R.menu.default_options_menu, menu);

        // Update the refresh button
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handled items return true. The shuffle cases leave handled false, so they also reach
        // ActionBarHelper and the superclass. The repeat cases count as handled only when a
        // playlist exists.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // Save scroll position
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
            	
                Intent intent = createShareIntent();
                startActivity(intent);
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            
        }

        // Items not handled above go to ActionBarHelper first and then to the superclass.
        if (!handled) {
            handled = ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * @return true if the service is bound and is using this activity's playlist
     */
    private boolean isPlaylistActive() {
        // Most UI updates from the service depend on this check, so service broadcasts about
        // another playlist leave this screen untouched.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Each entry's item id is the list position and its group id names the action;
        // onContextItemSelected reads both. Track info (group 6) is added only when the item
        // exists, and the ringtone entry also needs telephony.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        
        if ((playlist != null) && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        // An item id of -1 goes to the superclass. Any other id plus listOffset gives the playlist
        // index, and groups 11 to 19 handle download, playback and cache actions by that index.
        if (itemId != -1) {
            int index = listOffset + itemId;
            switch (item.getGroupId()) {

                case 1: // Set as ringtone
                    if (canSetRingtone) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2: // Set as notification sound
                    if (canSetNotificationSound) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3: // Set as alarm sound
                    if (canSetAlarmSound) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4: // Share
                    if (canShare) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // An item that gives no text falls back to the "listening to"
                                // message with the app name.
                                String shareString = describeItem(selectedItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to,
                                            ActionBarHelper.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.getTrackType().isStream();
                            // Only the item is stored and the progress dialog shown;
                            // onPrepareDialog for that dialog starts the actual lookup.
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Only downloadable items that are not streams are fetched. With a bound
                        // cache service the call is direct; otherwise an intent carrying the URI
                        // and autoplay true asks AudioCacheService to do it.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isStream()) {
                            if (audioCacheService != null) {
                                // The service is already bound, so we'll cache it directly
                                audioCacheService.download(selectedItem.getUri(), false, true);
                            } else {
                                // Send a request to download the audio file
                                Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Same as the case above but without autoplay: the direct call passes
                        // false as its last argument and the intent's AUTOPLAY extra is false.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.getUri(), false, false);

                            } else {
                                Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    break;

                case 14: // Play
                    playTrackAt(index);
                    break;

                case 15: // Play
                    playTrackAt(index);
                    break;

                case 16: // Pause
                    if ((audioService != null) && (playlist != null)) {
                        // Pause acts only when the service plays this playlist and the index is
                        // its current one, so a pause chosen on any other row does nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.reset();
                            audioService.setAutoPlay(false);
                            // Tell service to pause playback
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17: // Stop
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // The service is currently playing the requested index, so stop playback
                            audioService.reset();
                            audioService.setAutoPlay(false);

                            // Tell service to stop playback
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18: // Delete file
                    if (audioService != null && playlist != null) {
                        boolean deleted;
                        // Deleting the current track first resets the service and clears its
                        // current item. In both delete paths the URI's cache priority is then set
                        // to 0, and the rows are redrawn only if one of those paths ran.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // This track is playing, so release the player first
                            audioService.reset();
                            audioService.setAutoPlay(false);
                            audioService.clearCurrent();
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUri(index), 0);
                            }
                            deleted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(index), 0);
                            deleted = true;
                        } else {
                            deleted = false;
                        }
                        if (deleted) {
                            // The adapter may need refreshing since an item was deleted
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete cached copy
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // With a bound cache service the cached copy is deleted directly.
                                // Otherwise a DELETE intent carrying the URI is sent.
                                audioCacheService.deleteCache(selectedItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent("galnotro.brazil.radio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("galnotro.brazil.radio.extra.FROM_URI", selectedItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity creates each managed dialog once and keeps it. onPrepareDialog runs before
        // every showing, and removeDialog discards the kept dialog so the next showDialog builds a
        // new one.
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(Radio107560.this);
                break;

            case DIALOG_TRACK_INFO:
                // Show track info dialog
                LayoutInflater inflater = LayoutInflater.from(Radio107560.this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Radio107560.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stores false once the dialog has been
                                // dismissed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();

                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(Radio107560.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling stops the running lookup and discards the dialog; when no
                        // task is running, cancelling only closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_TRACK_INFO:
                // The title is always set, with a placeholder when it is empty. Each of the five
                // optional fields follows the same pattern: a non-empty value shows its heading,
                // underline and text, and an empty or null value hides all three with GONE so no
                // blank section is left.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitle != null)
                            artistTitle.setVisibility(View.VISIBLE);
                        if (artistUnderline != null)
                            artistUnderline.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null)
                            artistTitle.setVisibility(View.GONE);
                        if (artistUnderline != null)
                            artistUnderline.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitle != null)
                            albumTitle.setVisibility(View.VISIBLE);
                        if (albumUnderline != null)
                            albumUnderline.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null)
                            albumTitle.setVisibility(View.GONE);
                        if (albumUnderline != null)
                            albumUnderline.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitle != null)
                            yearTitle.setVisibility(View.VISIBLE);
                        if (yearUnderline != null)
                            yearUnderline.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null)
                            yearTitle.setVisibility(View.GONE);
                        if (yearUnderline != null)
                            yearUnderline.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitle != null)
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        if (shoutcastUnderline != null)
                            shoutcastUnderline.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null)
                            shoutcastTitle.setVisibility(View.GONE);
                        if (shoutcastUnderline != null)
                            shoutcastUnderline.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitle != null)
                            descriptionTitle.setVisibility(View.VISIBLE);
                        if (descriptionUnderline != null)
                            descriptionUnderline.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                final ScrollView scrollView = sv;
                                // The scroll is posted so that it runs after the new text has been
                                // laid out; before layout the scroll view has no height to scroll
                                // within.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitle != null)
                            descriptionTitle.setVisibility(View.GONE);
                        if (descriptionUnderline != null)
                            descriptionUnderline.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                // Because the lookup starts here and not in the menu handler, showing this dialog
                // again while pendingTrackItem is set starts a new lookup.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Stream items get server metadata through MetadataTask, and other items get
                    // file tags. Both callbacks remove the progress dialog, store the results and
                    // open the track info dialog.
                    if (item.getTrackType().isStream()) {
                        // Retrieve shoutcast info
                        pendingTrackItem = item;
                        MetadataTask.MetadataListener callback = new MetadataTask.MetadataListener() {

                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                pendingTrackItem = null;
                                // An empty metadata object counts as no data and is compared by
                                // identity with ShoutcastMetadata.empty(). For example, item title
                                // "Station" and song "Song" give "Station", two line separators,
                                // then "Song".
                                if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
                                    String newLine = System.getProperty("line.separator");
                                    if (metadata.getSongTitle().length() > 0) {
                                        trackInfoTitle = item.getTitle() + newLine + newLine + metadata.getSongTitle();
                                    } else {
                                        trackInfoTitle = item.getTitle();
                                    }
                                    StringBuilder builder = new StringBuilder();
                                    // A non-zero status reads as online. Listeners, peak, maximum
                                    // and bitrate follow, one per line, with no separator after
                                    // the last.
                                    builder.append(((metadata.getStatus() != 0) ? getString(R.string.metadata_status_online)
                                            : getString(R.string.metadata_status_offline)) + newLine);
                                    builder.append(getString(R.string.metadata_current_listeners,
                                            metadata.getCurrentListeners(), metadata.getUniqueListeners())
                                            + newLine);
                                    builder.append(getString(R.string.metadata_peak_listeners,
                                            metadata.getPeakListeners())
                                            + newLine);
                                    builder.append(getString(R.string.metadata_max_listeners,
                                            metadata.getMaxListeners())
                                            + newLine);
                                    builder.append(getString(R.string.metadata_bitrate,
                                            metadata.getBitrate()));
                                    trackInfoShoutcast = builder.toString();
                                } else {
                                    trackInfoTitle = item.getTitle();
                                    trackInfoShoutcast = "";
                                }

                                // Streams have no artist, album or year in this dialog, so those
                                // sections are hidden; the description comes from the playlist
                                // item.
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.getDescription();

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                // Show the results
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackDetails) {

                                removeDialog(DIALOG_GET_TRACK_INFO);
                                pendingTrackItem = null;

                                trackInfoTitle = item.getTitle();
                                // A null result from the file task leaves the tag fields empty, so
                                // only title and description show.
                                if (trackDetails != null) {
                                    trackInfoArtist = trackDetails.getArtist();
                                    trackInfoAlbum = trackDetails.getAlbum();
                                    trackInfoYear = trackDetails.getYear();
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }

                                trackInfoShoutcast = "";
                                trackInfoDescription = item.getDescription();

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;

                                // Show the results
                                showDialog(DIALOG_TRACK_INFO);
                            }

                            
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = item.getUri();
                                String dir = (playlist != null) ? playlist.getFolder() : null;
                                // Asset names are resolved inside the playlist's folder when one
                                // is set. For example, folder "F" and URI "a.mp3" open "F/a.mp3".
                                if (dir != null && !"".equals(dir)) {
                                    filename = dir + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            pendingTrackItem = null;
                                            trackInfoTask = null;

                                            // Use track description
                                            trackInfoTitle = item.getTitle();
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.getDescription();

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileTrackInfoTask task = new FileTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.getUri()});
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed and a failure toast is shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Radio107560.this,
                                        R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Determines whether the device has phone calling ability
     */
    private boolean hasPhoneService() {
        // Get access to the telephony manager
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so only a device that reports
        // PHONE_TYPE_NONE is treated as without one.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Sets the specified audio item as the device's ringtone, notification sound, or alarm
     */
    private void setRingtone(int index, int ringtoneType) {
        // Requires mounted external storage, a playlist, a valid index and an item that is not a
        // stream; a ringtone also needs telephony. When all checks pass, the item, its folder and
        // the type go to SetRingtoneService, whose result comes back as a broadcast to
        // SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        boolean mAvailable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mAvailable = true;
        }

        if (mAvailable) {
            if (playlist != null) {
                // Get a handle to the file that corresponds to this position
                // in the list.
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    if (item.getTrackType().isStream()) {
                        // Shoutcast streams can't be set as ringtones
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // Devices without telephony can't have a ringtone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("galnotro.brazil.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        String typeLabel = null;
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // the callers in this class pass only those three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Returns an {@link Intent} that shares the currently-playing or selected item
     */
    private Intent createShareIntent() {
        // Prefers what the service is playing: its now-playing text wrapped in the "listening to"
        // message unless it is the no-track text, followed by the URI for a remote item. Without a
        // service track it describes the playlist's current item, and if nothing gives text the
        // app name fills the message.
        String shareString = "";
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareString = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.isRemote()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }
                    shareString += item.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            shareString = describeItem(item);
        }

        if (shareString.length() == 0) {
            shareString = getString(R.string.listening_to,
                    ActionBarHelper.getAppName(Radio107560.this, themeColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareString);
        return intent;
    }

    private String describeItem(AudioItem item) {
        String shareString = "";
        if (item != null) {
            shareString = item.getTitle();
            // Without a title, the URI is used alone and gets no artist details or second URI.
            // Artist, album and year are added only to titled items.
            if ((shareString == null) || (shareString.length() == 0)) {
                String filename = item.getUri();
                if (filename != null && filename.length() > 0) {
                    shareString = item.getUri();
                } else {
                    shareString = "";
                }
            } else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);
                if (showArtist || showAlbum || showYear) {
                    // Only the non-empty parts are joined, for example title "Song", artist "A"
                    // and year "1999" give "Song (A, 1999)".
                    shareString += " (";
                    if (showArtist) {
                        shareString += artist;
                        if (showAlbum) {
                            shareString += ", " + album;
                        }
                        if (showYear) {
                            shareString += ", " + year;
                        }
                    } else if (showAlbum) {
                        shareString += album;
                        if (showYear) {
                            shareString += ", " + year;
                        }
                    } else if (showYear) {
                        shareString += year;
                    }
                    shareString += ")";
                }
                // Remote items also get their URI after a space, so the shared text points to the
                // stream or file.
                if (item.isRemote()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }
                    shareString += item.getUri();
                }
            }
        }
        // A result with text is wrapped in the "listening to" text; a null item or one with no text
        // yields an empty string, so callers fall back to the app name.
        if (shareString.length() > 0) {
            shareString = getString(R.string.listening_to, shareString);
        }
        return shareString;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        // Play hands the local playlist to the service and starts at its current index, or at 0
        // without a playlist. Prev and next go through the service only when it plays this
        // playlist; otherwise they move the local list's position and redraw the rows.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.reset();

                    // Tell the service to start playback at the requested index
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX", index);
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
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {

                // The shuffle box toggles between the two orders and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {

                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
                // playlist the cycle starts as if the mode were OFF.
                switch ((playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    /**
     * progressPending remembers a spinner request made before the refresh item exists.
     * refreshActionPending says whether the menu keeps the refresh item. Both are saved across
     * re-creation.
     */
    private boolean progressPending;
    private boolean refreshActionPending;

    /**
     * Replaces the actionbar refresh menu item with a progress indicator
     */
    private void showRefreshProgress() {
        // Without a menu item the request is only recorded, and onCreateOptionsMenu applies it
        // once the item has been found.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removes the progress indicator from the actionbar
     */
    private void hideRefreshProgress() {
        // Clears the pending flag even when no item exists, so a menu created later shows no
        // spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Updates the title and time string for the current playback position
     */
    private void updateNowPlaying() {
        // Does nothing unless the service plays this playlist. The title is rewritten only while
        // trackTitleView is null. While playing, the position loop is restarted after any pending
        // copy on the time view is removed, so repeated calls do not stack loops there.
        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }

            } else {
                setTimeText("0:00");
            }
            setControlsVisible(audioService.isPlaying());
        }
    }

    /**
     * Asks the PlaylistManager to load the saved playlist if it's younger than the given age
     */
    private void requestPlaylistLoad(long maxAge) {
        // The intent carries the playlist file name and the max age in milliseconds; the answer
        // arrives at PlaylistManagerReceiver as a loaded or not-loaded broadcast.
        Intent intent = new Intent("galnotro.brazil.radio.Radio107560.PlaylistManager.action.LOAD", null, this,
                Radio107560_PlaylistManager.class);
        intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107560_playlist.json");
        intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the PlaylistManager to save the current playlist
     */
    private void savePlaylist() {
        Intent intent = new Intent("galnotro.brazil.radio.Radio107560.PlaylistManager.action.SAVE", null, this,
                Radio107560_PlaylistManager.class);
        intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107560_playlist.json");
        // The playlist goes to the manager through a static setter, not through the intent; the
        // intent carries only the file name.
        Radio107560_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the pause button while playing and the play button otherwise
     */
    private void setControlsVisible(boolean playing) {
        // Pause shows only while playing on this playlist, and play shows in every other case; the
        // two buttons are never visible together.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // bundle and the no-track comparisons.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Hands a replacement playlist to the service, keeping the service's current track where possible
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list is identical to the activity's current list, only the playback
        // state is copied. If it is a different list with other content, the method returns
        // without touching the service. Otherwise the service's position is carried over to the
        // new list. Finally the service is given the new list and reset.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // playlist may have changed; see if we should reattach to our list
                if (!oldPlaylist.isIdentical(playlist)) {
                    // The service is playing a different list
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Playlists have same content, but probably different position/state
                    int index = oldPlaylist.getCurrentIndex();
                    // When the old index no longer points at the service's current item, the item
                    // is searched for in the new list, first as an item and then by URI. For
                    // example, if item X is at index 4 in the old list and at index 6 in the new
                    // one, the new list's current index becomes 6.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // The filename may have changed so try that
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Sync the replacement playlist with the state in the current service
                newPlaylist.setPlaybackState(audioService.getState());
            }

            // Update the service's playlist reference
            audioService.setPlaylist(newPlaylist);
            audioService.reset();
        }
    }

    /**
     * The time view is set back to VISIBLE after stopping, because the last tick may have hidden
     * it.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar to 0 and the time text to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Every broadcast is ignored while the service plays a different playlist, or before
            // the service is bound.
            if (isPlaylistActive()) {

                if ("galnotro.brazil.radio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("galnotro.brazil.radio.extra.STATE");
                    int playerType = intent.getIntExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the state extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                    	
                        // Preparing shows the new title, switches to the pause button and zeroes
                        // the position before any time arrives.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setControlsVisible(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }

                        case Playing: {
                            updateNowPlaying();
                            setControlsVisible(true);
                            stopBlinking();

                            break;
                        }

                        // While paused, the play button returns and the time blinks until a
                        // Playing, Preparing or Stopped state or onStop ends the blinking.
                        case Paused:
                            setControlsVisible(false);
                            startBlinking();
                            break;

                        case Stopped:
                            resetSeekBar();
                            setControlsVisible(false);
                            stopBlinking();

                            // Clear the title unless it shows that there's no track
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // The rows are redrawn after every state change, so each row can show the new
                    // playback state.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("galnotro.brazil.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0 and shows as 0:00.
                        int seekPosition = intent.getIntExtra("galnotro.brazil.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("galnotro.brazil.radio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("galnotro.brazil.radio.extra.NOW_PLAYING_TEXT");

                    // Null or empty text shows the no-track text. While stopped, any other text
                    // clears the title unless the title already shows no track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (((audioService != null) && audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);

                } else if ("galnotro.brazil.radio.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("galnotro.brazil.radio.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title; a missing message leaves the title
                    // as it is.
                    String message = intent.getStringExtra("galnotro.brazil.radio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);

                    }

                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Pull out the action
            String action = intent.getAction();

            if ("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Load existing/expanded playlist
                boolean pushToService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Make sure we don't lose existing states
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Radio107560_PlaylistManager.getPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Repeat and shuffle carry over from the list this one replaces, if any.
                    playlist.setRepeatMode(repeatMode);
                    playlist.setOrder(shuffleMode);
                    syncServicePlaylist(playlist);

                    // Refresh the UI with the new list items
                    refreshListAdapter(getListView());
                    // A loaded list is written back through the manager at once. The expanded case
                    // skips this because its request already asked for a save after expanding.
                    savePlaylist();

                    if (pushToService) {
                        // The service was using this activity's playlist, so give it the new one
                        audioService.setPlaylist(playlist);
                        audioService.reset();
                    }

                    // Display the current playback position 
                    updateNowPlaying();

                    // Matches onServiceConnected: a service paused on the new list makes the time
                    // blink.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Tell the PlaylistService to expand the base playlist

                expandPlaylist();

            } else if ("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded playlist
                boolean pushToService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Make sure we don't lose existing states
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Radio107560_PlaylistManager.getPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setOrder(shuffleMode);
                    syncServicePlaylist(playlist);

                    // Refresh the UI with the new list items
                    refreshListAdapter(getListView());

                    if (pushToService) {
                        // The service was using this activity's playlist, so give it the new one
                        audioService.setPlaylist(playlist);
                        audioService.reset();
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();

            } else if ("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saved playlist
            } else if ("galnotro.brazil.radio.Radio107560.PlaylistManager.broadcast.ERROR".equals(action)) {
                // There's an error with the playlist
                String statusString = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        Radio107560 owner;

        @Override
        public void onReceive(Context context, Intent intent) {
            Radio107560 activity = owner;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("galnotro.brazil.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("galnotro.brazil.radio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the player
     */
    final class CacheSyncTask extends AsyncTask {

        Radio107560 owner;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playlistActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.getUri();
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fileName);
                                // For example, a cached entry with caching enabled and its file
                                // present keeps its mark; turning caching off, or deleting the
                                // file, clears it.
                                if (cacheItem.isCached() && !(cachingEnabled && owner.isCachedFileAvailable(fileName))) {
                                    owner.audioCacheService.setCached(fileName, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.getState();
                                // An auto-download of a queued item still skips items that are not
                                // downloadable and streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.getTrackType().isStream()) {
                                        owner.audioCacheService.download(item.getUri(), false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrent)) {
                                    owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playlistActive && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached marks are checked; no playback states are
                    // set.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.getUri();
                            if (owner.audioCacheService.hasItem(fileName)
                                    && owner.audioCacheService.getItem(fileName).isCached()
                                    && !(cachingEnabled && owner.isCachedFileAvailable(fileName))) {
                                owner.audioCacheService.setCached(fileName, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The Boolean result is read by onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
