/*
 * Runs a radio-style track list screen: it shows a playlist in a list with play, pause, stop,
 * previous and next controls, and mirrors the state of a bound AudioService through its
 * broadcasts. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded and expanded by Radio107568_PlaylistManager, which answers with broadcasts
 * that PlaylistManagerReceiver turns into a new playlist handed to the service by
 * syncPlaylistWithService. onStart binds the service and registers all three receivers, and onStop
 * undoes both, so the controls only react while the screen is visible. A context menu drives
 * ringtones, sharing, downloads and a two-step track-info dialog pair, and preferences keep
 * shuffle, repeat and the list scroll position.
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

import galnotro.brazil.radio.AudioService.PlaybackState;
import galnotro.brazil.radio.CacheItem.CacheState;
import galnotro.brazil.radio.Playlist.PlaylistOrder;
import galnotro.brazil.radio.Playlist.RepeatMode;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio107568 extends SherlockListActivity implements View.OnClickListener {
  private static boolean debugFlag = true;

  private static final String SHARE_HISTORY_FILE = "share_history.xml";

  /**
   * Name of the shared preferences file that stores shuffle and repeat modes. The list scroll
   * position and track index go to getPreferences(MODE_PRIVATE) instead, which is a separate
   * per-activity file.
   */
  private static final String prefsName = "galnotro.brazil.radio.AudioActivity";
  private static final String prefsRepeatMode = "REPEAT_MODE";
  private static final String prefsPlaylistMode = "PLAYLIST_MODE";
  /**
   * Written by savePlaybackPosition together with prefsPlayerStateName; nothing in this class
   * reads them back.
   */
  private static final String prefsCurrentTrack = "currentTrack";
  /**
   * Keys for the first visible list row and its pixel offset, written on pause and applied by
   * refreshList through setSelectionFromTop.
   */
  private static final String prefsPlaylistIndex = "listIndex";
  private static final String prefsPlaylistListTop = "listTop";
  private static final String prefsPlayerStateName = "playerState";

  /**
   * File name the playlist manager uses for loading, saving and saving-after-expanding this
   * screen's playlist.
   */
  private static final String playlistJson = "Radio107568_playlist.json";

  /**
   * Passed as the maximum age to loadPlaylist on a normal start or restart; onCreate passes 0
   * instead when a track-info request must be resumed.
   */
  private static final long playlistUpdateFrequencyMillis = 86400000; // Check for updated playlist once a day

  /**
   * Ids for showDialog: dialogGettingInfo shows a spinner and starts a background fetch, whose
   * listener then shows dialogTrackInfo with the results.
   */
  private static final int dialogResolveLocationError = 0;
  private static final int dialogTrackInfo = 2;
  private static final int dialogGettingInfo = 3;

  private static ActionBarHelper.ThemeBuilder themeBuilder = new ActionBarHelper.ThemeBuilder();
  private static final String listTag = "list";

  /**
   * Context menu group ids; onContextItemSelected dispatches on the group, while the item id
   * carries the list row position.
   */
  private static final int ringtoneMenuGroupId = 1;
  private static final int notificationMenuGroupId = 2;
  private static final int alarmMenuGroupId = 3;
  private static final int shareMenuGroupId = 4;
  private static final int trackInfoMenuGroupId = 6;
  private static final int downloadMenuGroupId = 11;
  private static final int downloadInBackgroundMenuGroupId = 12;
  private static final int cancelDownloadMenuGroupId = 13;
  private static final int playMenuGroupId = 14;
  private static final int playImmediatelyMenuGroupId = 15;
  private static final int pauseMenuGroupId = 16;
  private static final int stopMenuGroupId = 17;
  private static final int resetMenuGroupId = 18;
  private static final int deleteMenuGroupId = 19;

  /**
   * -1 means the theme colour has not been read yet; onCreate resolves it once through
   * ActionBarHelper and later calls reuse it.
   */
  int actionBarTheme = -1;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * The playlist shown in the list. It can be replaced by the service's own instance in
   * onServiceConnected, or by the manager's result in PlaylistManagerReceiver, so other code must
   * not keep an older reference.
   */
  private Playlist playlist;
  private PlaylistLoader playlistLoader;
  private PlayerType playerType = PlayerType.STREAM;

  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageView backgroundImage;

  private SeekBar seekBar;
  private View trackInfoView;
  /**
   * Track-info texts and the dialog's scroll offset; all are written to and read from the saved
   * state bundle so an open info dialog survives recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched. It must be set before showDialog(dialogGettingInfo), because
   * onPrepareDialog reads it to decide which task to start, and it is saved so a fetch interrupted
   * by recreation can restart.
   */
  private AudioItem gettingTrackInfoItem;
  /**
   * The running info task, kept so cancelling the spinner or destroying the activity can cancel
   * it; listeners set it back to null when they finish.
   */
  TrackInfoTask trackInfoTask;

  private MenuItem refreshItem;
  private ImageButton playButton, pauseButton, stopButton;
  private Toast statusToast = null;
  private String statusText;
  private int displayRotation = -1;

  /**
   * Added to a list row position to get the playlist index, both for clicks and for context menu
   * items.
   */
  private int playlistOffset;
  /**
   * Bound is set in onServiceConnected; binding is set when bindService is called, so onStart does
   * not issue a second bind while one is outstanding. onStop clears both.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  private boolean cacheServiceBound;
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareProviderEnabled = false;
  /**
   * Set when the refresh spinner was requested before the refresh menu item existed;
   * onCreateOptionsMenu starts the spinner once the item is created.
   */
  private boolean startProgressWhenReady;
  /**
   * When true, refreshList and onServiceConnected start track 0 and clear it again.
   */
  private boolean needsResume;
  /**
   * True when the playlist comes from the playlist manager instead of being built from resources;
   * saved in state and gates loading, saving and the refresh action.
   */
  private boolean playlistIsExpandable;
  private boolean needRefreshAction;
  /**
   * Phase of the time blink: the blink runnable shows the time when true, hides it when false,
   * then flips it.
   */
  private boolean blinkVisible = false;

  boolean showingTrackInfo;

  /**
   * Used to post dialog changes and toasts so they run after the current onPrepareDialog call
   * returns.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Inflates the layout and controls, applies the theme, restores saved fields, then either builds
   * the playlist from resources or asks the playlist manager for it, depending on whether the
   * manager is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);
    // The controls layout is swapped into the stub at runtime. setInflatedId(-1) is View.NO_ID, so
    // the inflated root keeps the id from its own layout.
    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      final View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      } else {
        TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
        if (titleView != null) {
          try {
            // ColorParser may reject the string with IllegalArgumentException; the title then
            // keeps the colour from the layout.
            titleView.setTextColor(ColorParser.parseColor("#bebebe"));
          } catch (IllegalArgumentException e) {
            // Ignore it
          }
        }
      }
    }
    // Buttons are looked up only if not already set and may be absent from the layout, so every
    // use is null-checked; updatePlayPauseButtons repeats the same lazy lookup.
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

    if (actionBarTheme == -1) {
      actionBarTheme = ActionBarHelper.getThemeColor(this);
    }

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ActionBarHelper.applyOptions(actionBar, false,
          themeBuilder.build(this, listTag));
      ActionBarHelper.applyTheme(this, actionBar, actionBarTheme);
    }

    final ListView listView = getListView();
    registerForContextMenu(listView);
    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      ImageLoader.load(backgroundImage, getResources(),
          R.drawable.radio107568_background_image);
    }

    final View frosting = findViewById(R.id.background_frosting);
    if (frosting != null) {
      // The top byte 0x7f is the alpha, 127 of 255, so the dark grey layer is about half
      // transparent over the background image.
      final int frostingColor = 0x7f333333;
      frosting.setBackgroundColor(frostingColor);
    }

    // Becomes true only when a track-info fetch was in progress when state was saved; the playlist
    // is then loaded with max age 0 so the fetch can resume against a loaded playlist.
    boolean reloadPlaylistIfOld = false;
    if (savedInstanceState != null) {
      reloadPlaylistIfOld = false;
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfoItem = savedInstanceState
          .getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        reloadPlaylistIfOld = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState
          .getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved status line is shown immediately, before the service connects and can supply the
      // real now-playing text.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState
          .getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState
          .getBoolean("PlaylistIsExpandable");
    }
    needsResume = false;
    // When the manager is idle, an expandable playlist is requested asynchronously and arrives as
    // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a fixed playlist is built synchronously
    // from four parallel resource arrays and shown at once.
    if (!Radio107568_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistIsExpandable = Playlist
          .isExpandable(this, R.array.Radio107568_track_types,
              R.array.Radio107568_track_files);
      if (playlistIsExpandable) {
        needRefreshAction = true;
        if (showingTrackInfo || reloadPlaylistIfOld) {
          loadPlaylist(0);
        } else {
          loadPlaylist(playlistUpdateFrequencyMillis);
        }
      } else {
        playlist = new Playlist.PlaylistBuilder(this)
            .setFolder("Radio107568/radio_playlist_481062_522223_107568")
            .addTracks(this, R.array.Radio107568_track_files,
                R.array.Radio107568_track_titles,
                R.array.Radio107568_track_descriptions,
                R.array.Radio107568_track_types)
            .setSource(Playlist.PlaylistSource.AUTOMATIC)
            .setOrder(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
            .setOwner(Radio107568.this.getClass().getName()).build();
        refreshList(listView);
      }
    } else {
      // The manager is already working, so nothing new is started; a fresh launch still needs the
      // expandable flag, while a recreated activity restored it from the bundle. The result
      // arrives through PlaylistManagerReceiver once onStart registers it.
      if (savedInstanceState == null) {
        playlistIsExpandable = Playlist.isExpandable(this,
            R.array.Radio107568_track_types, R.array.Radio107568_track_files);
        needRefreshAction = playlistIsExpandable;
      }
      if (Radio107568_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // Hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    ActivityTracker.activityCreated(this);
    ActivityHelper.setUp(this);

    final Display display = ((WindowManager) this
        .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Reads the play mode, binds the audio service if no bind is held or pending, and registers the
   * three receivers that onStop unregisters.
   */
  @Override
  protected void onStart() {
    super.onStart();
    ActivityTracker.activityStarted(this);
    ActionBarHelper.applyTheme(getSupportActionBar(), actionBarTheme);

    playerType = PodcastPreferences.getPlayMode(this);

    // A bind is started only when none is held or pending; the binding flag stays set until onStop
    // so repeated starts without a stop do not stack binds.
    if (!audioServiceBound && !audioServiceBinding) {
      audioServiceBinding = true;
      final Intent startIntent = new Intent("galnotro.brazil.radio.audio.action.START", null,
          this, AudioService.class);
      startIntent.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and nulls the field, keeping registrations paired with onStart.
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
      IntentFilter filter = new IntentFilter(
          "galnotro.brazil.radio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("galnotro.brazil.radio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "galnotro.brazil.radio.Radio107568.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("galnotro.brazil.radio.Radio107568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("galnotro.brazil.radio.Radio107568.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("galnotro.brazil.radio.Radio107568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("galnotro.brazil.radio.Radio107568.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // audioService keeps its reference across onStop, so on a restart this can refresh the
    // controls before the new bind completes; on a first start it does nothing until
    // onServiceConnected.
    updateNowPlaying();
  }

  /**
   * On a restart of an expandable playlist, asks the manager for its status: an EXPANDED status
   * starts another expansion, a SAVED status reloads the saved file if it is under a day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistIsExpandable) {
      ActivityTracker.activityRestarted();
      PlaylistStatus status = Radio107568_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(playlistUpdateFrequencyMillis);
      }
    }
  }

  /**
   * Applies the list scroll state read in onRestoreInstanceState; it is cleared after one use so
   * later resumes keep the user's current scroll.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (listState != null) {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    ActivityTracker.activityResumed(this);
  }

  /**
   * List scroll state carried from onSaveInstanceState or onRestoreInstanceState to the next
   * onResume.
   */
  private Parcelable listState;
  private boolean retainingConfig;

  @Override
  public void onBackPressed() {
    ActivityTracker.backPressed(this);
    super.onBackPressed();
  }

  /**
   * Saves the scroll position and current track every time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    ActivityTracker.activityPaused(this);
    super.onPause();
    savePlaybackPosition();
    retainingConfig = false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Saves an expandable playlist, releases the service bind and all receivers, and stops the time
   * updates so nothing touches views while the screen is hidden.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // The save is skipped while the manager is already saving or expanding.
    if (playlistIsExpandable) {
      if (!Radio107568_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A bind still pending, or one whose service disconnected, is released as well, so the next
    // onStart binds again.
    if (audioServiceBound || audioServiceBinding) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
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
    // Nulling these makes the next use look them up again; updateNowPlaying also only sets the
    // title when trackTitleView is null, so this forces a title refresh after the restart.
    trackTitleView = null;
    seekBar = null;
    // The progress updates and the blinking stop with the screen. The rebind in onStart starts
    // them again through onServiceConnected.
    stopBlinking();
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    hideRefreshProgress();
    ActivityTracker.activityStopped(this);
  }

  /**
   * Cancels any track-info task and drops the service and the background image drawables.
   */
  @Override
  protected void onDestroy() {
    ActivityTracker.activityDestroyed(this);
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  /**
   * Keys written here are the ones onCreate reads back; the info dialog's scroll offset is read
   * live from its scroll view, and only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    listState = getListView().onSaveInstanceState();
    savedInstanceState.putParcelable("listState", listState);
    if (gettingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState
        .putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState
        .putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Runs after onStart and before onResume, so the list state read here is applied in onResume.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    listState = savedInstanceState.getParcelable("listState");
  }

  /**
   * Builds an empty playlist with the folder, order and owner of this screen, publishes it as the
   * manager's current playlist, then asks the manager to fill it from the resource arrays and save
   * it to playlistJson. The reply arrives as PLAYLIST_EXPANDED, which hides the spinner started
   * here.
   */
  private void expandPlaylist() {
    Intent loadIntent = new Intent("galnotro.brazil.radio.Radio107568.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio107568_PlaylistManager.class);
    Playlist tempPlaylist = new Playlist.PlaylistBuilder(this)
        .setFolder("Radio107568/radio_playlist_481062_522223_107568")
        .setSource(Playlist.PlaylistSource.AUTOMATIC)
        .setOrder(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
        .setOwner(Radio107568.this.getClass().getName()).build();
    if (tempPlaylist != null) {
      Radio107568_PlaylistManager.setCurrentPlaylist(tempPlaylist);
      loadIntent.putExtra(
          "galnotro.brazil.radio.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio107568_track_files);
      loadIntent.putExtra(
          "galnotro.brazil.radio.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio107568_track_titles);
      loadIntent
          .putExtra(
              "galnotro.brazil.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Radio107568_track_descriptions);
      loadIntent.putExtra(
          "galnotro.brazil.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio107568_track_types);
      loadIntent.putExtra(
          "galnotro.brazil.radio.PlaylistManager.extra.FILENAME", playlistJson);
      loadIntent.putExtra(
          "galnotro.brazil.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(loadIntent);
      showRefreshProgress();
    } else {
      Toast.makeText(this, R.string.unable_to_expand_playlist,
          Toast.LENGTH_LONG).show();
      refreshList(getListView());
    }
  }

  /**
   * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
   * position, and resolves a pending resume.
   */
  private void refreshList(ListView listView) {
    if (listView != null) {
      if (getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(this, playlist,
            R.layout.audio_list_row_radio107568));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt(prefsPlaylistIndex, 0);
        int listTop = prefs.getInt(prefsPlaylistListTop, 0);
        getListView().setSelectionFromTop(index, listTop);
      }
      // A pending resume starts track 0 when the service is stopped, or when it is paused on a
      // playlist that isSamePlaylist says differs from this one.
      if (needsResume && playlist != null && audioService != null) {
        boolean playlistIsCompatible = playlist.isSamePlaylist(audioService
            .getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !playlistIsCompatible)) {
          playTrackAt(0);
        }
        needsResume = false;
      }
    }
  }

  /**
   * Moves the playlist cursor to index, hands the playlist to the service with autoplay off, and
   * sends a play intent carrying the index. The service is bound here if not already bound;
   * otherwise the controls are refreshed at once.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    if ((AudioItem) getListAdapter().getItem(index) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.reset();
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      playIntent.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Nulling the title view makes the following updateNowPlaying write the new track's title.
      trackTitleView = null;
      if (!audioServiceBound) {
        audioServiceBinding = true;
        bindService(playIntent, audioServiceConnection,
            Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  /**
   * Converts the clicked row to a playlist index by adding playlistOffset; negative results are
   * ignored.
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    int index = playlistOffset + position;
    if (index >= 0) {
      playTrackAt(index);
    }
    super.onListItemClick(l, v, position, id);
  }

  /**
   * Builds the action bar menu: the share provider is wired only when shareProviderEnabled,
   * otherwise the share item is removed, and the refresh item is kept only when a refresh action
   * is needed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareProviderEnabled) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider provider = (ShareActionProvider) shareItem
            .getActionProvider();
        if (provider != null) {
          provider.setShareHistoryFileName(SHARE_HISTORY_FILE);
          provider.setShareIntent(buildShareIntent());
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    inflater.inflate(R.menu.default_options_menu, menu);
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is started now that refreshItem is known.
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Menu actions; the shuffle cases leave handled false, so ActionBarHelper and the superclass
   * still receive those items after the mode is changed.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this,
            audioService.getClass()));
      }
      handled = true;
      break;
    // The scroll position is saved first so the list can return to it after the expanded playlist
    // is shown.
    case R.id.refresh:
      savePlaybackPosition();
      expandPlaylist();
      handled = true;
      break;
    case R.id.share:
      startActivity(buildShareIntent());
      handled = true;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(PlaylistOrder.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
          .show();
      handled = true;
      break;
    }
    if (handled || ActionBarHelper.handleOptionsItem(this, item)
        || super.onOptionsItemSelected(item)) {
      return true;
    }
    return false;
  }

  /**
   * True when the service holds a playlist that isSamePlaylist says matches this one; broadcasts
   * and button states are ignored or neutral otherwise.
   */
  private boolean isPlayingPlaylist() {
    if (audioService != null && playlist != null) {
      if (playlist.isSamePlaylist(audioService.getPlaylist())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds entries for the long-pressed row. Each entry's item id is the row position, not the
   * playlist index, so the selection handler adds playlistOffset again. The ringtone entry also
   * requires a phone radio.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    final int index = info.position + playlistOffset;
    if (playlist != null && playlist.isValidIndex(index)) {
      final AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.getTitle());
        menu.add(trackInfoMenuGroupId, info.position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && canSetRingtone()) {
        menu.add(ringtoneMenuGroupId, info.position, 0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(notificationMenuGroupId, info.position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(alarmMenuGroupId, info.position, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(shareMenuGroupId, info.position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches a context entry by its group, using the row position in the item id to find the
   * playlist index.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem menuItem) {
    boolean handled = false;
    final int selectedIndex = menuItem.getItemId();
    if (selectedIndex != -1) {
      // Item ids hold the list position of the selected row
      final int index = playlistOffset + selectedIndex;
      switch (menuItem.getGroupId()) {
      case ringtoneMenuGroupId:
        if (ringtoneMenuEnabled) {
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        }
        handled = true;
        break;
      case notificationMenuGroupId:
        if (notificationMenuEnabled) {
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        }
        handled = true;
        break;
      case alarmMenuGroupId:
        if (alarmMenuEnabled) {
          setAsSound(index, RingtoneManager.TYPE_ALARM);
        }
        handled = true;
        break;
      case shareMenuGroupId:
        if (shareMenuEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              String body = getNowPlayingText(item);
              if (body.length() == 0) {
                body = getString(R.string.listening_to,
                    ActionBarHelper.getAppName(this, actionBarTheme));
              }
              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            } else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        handled = true;
        break;
      case trackInfoMenuGroupId:
        if (playlist != null) {
          AudioItem item = playlist.getItem(index);
          if (item != null) {
            item.getTrackType().isStream();
            // The item is stored before showDialog because onPrepareDialog reads it to start the
            // fetch.
            gettingTrackInfoItem = item;
            showDialog(dialogGettingInfo);
          }
        }
        handled = true;
        break;
      // Downloads go to the bound cache service when there is one, otherwise an intent starts the
      // service; this entry asks for playback after download, the background entry does not.
      case downloadMenuGroupId:
        if (playlist != null) {
          AudioItem item = playlist.getItem(index);
          if ((item != null) && (item.isDownloadable())
              && (!item.getTrackType().isStream())) {
            if (audioCacheService != null) {
              audioCacheService.download(item.getUri(), false, true);
            } else {
              Intent downloadIntent = new Intent(
                  "galnotro.brazil.radio.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("galnotro.brazil.radio.extra.FROM_URI",
                  item.getUri());
              downloadIntent
                  .putExtra("galnotro.brazil.radio.extra.AUTOPLAY", true);
              startService(downloadIntent);
            }
          }
        }
        handled = true;
        break;
      case downloadInBackgroundMenuGroupId:
        if (playlist != null) {
          AudioItem item = playlist.getItem(index);
          if ((item != null) && (item.isDownloadable())
              && (!item.getTrackType().isStream())) {
            if (audioCacheService != null) {
              audioCacheService.download(item.getUri(), false, false);
            } else {
              Intent downloadIntent = new Intent(
                  "galnotro.brazil.radio.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("galnotro.brazil.radio.extra.FROM_URI",
                  item.getUri());
              downloadIntent
                  .putExtra("galnotro.brazil.radio.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        handled = true;
        break;
      case cancelDownloadMenuGroupId:
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(index);
          if (item != null) {
            audioCacheService.cancelDownload(item.getUri());
          }
        }
        handled = true;
        break;
      case playMenuGroupId:
        playTrackAt(index);
        handled = true;
        break;
      case playImmediatelyMenuGroupId:
        playTrackAt(index);
        handled = true;
        break;
      // Pause, stop and reset act on the service only when the row is the current item of the
      // playlist the service is playing.
      case pauseMenuGroupId:
        if (audioService != null && playlist != null) {
          boolean subPlaylistActive = (playlist.isSamePlaylist(audioService
              .getPlaylist()) && playlist.isCurrentIndex(index));
          if (subPlaylistActive) {
            audioService.reset();
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass()));
          }
        }
        handled = true;
        break;
      case stopMenuGroupId:
        if (audioService != null && playlist != null) {
          boolean subPlaylistActive = (playlist.isSamePlaylist(audioService
              .getPlaylist()) && playlist.isCurrentIndex(index));
          if (subPlaylistActive) {
            audioService.reset();
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this,
                audioService.getClass()));
          }
        }
        handled = true;
        break;
      // Reset clears the service's current item when this row is current; in both cases the cache
      // priority of the row's URI is set to 0 and the list is redrawn if anything changed.
      case resetMenuGroupId:
        if (audioService != null && playlist != null) {
          boolean viewNeedsUpdate = false;
          boolean subPlaylistActive = (playlist.isSamePlaylist(audioService
              .getPlaylist()) && playlist.isCurrentIndex(index));
          if (subPlaylistActive) {
            audioService.reset();
            audioService.setAutoPlay(false);
            audioService.clearCurrent();
            if (audioCacheService != null) {
              audioCacheService.setPriority(playlist.getUri(index), 0);
            }
            viewNeedsUpdate = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setPriority(playlist.getUri(index), 0);
              viewNeedsUpdate = true;
            }
          }
          if (viewNeedsUpdate) {
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        handled = true;
        break;
      case deleteMenuGroupId:
        if (playlist != null) {
          AudioItem item = playlist.getItem(index);
          if (item != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(item.getUri());
            } else {
              Intent deleteIntent = new Intent("galnotro.brazil.radio.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("galnotro.brazil.radio.extra.FROM_URI",
                  item.getUri());
              startService(deleteIntent);
            }
          }
        }
        handled = true;
        break;
      default:
        handled = super.onContextItemSelected(menuItem);
        break;
      }
    } else {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  /**
   * Creates the track-info dialog, whose text is filled in onPrepareDialog, and the spinner dialog
   * whose cancel also cancels the running task.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case dialogResolveLocationError:
      dialog = DialogFactory.create(this);
      break;
    case dialogTrackInfo:
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      dialog = builder
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Clearing this flag on OK or cancel stops the dialog from being refilled or its
                  // scroll saved after it is closed.
                  showingTrackInfo = false;
                }
              })
          .setOnCancelListener(
              new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              }).create();
      break;
    case dialogGettingInfo:
      final ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Only a running task is cancelled and its dialog removed; a cancel with no task leaves
          // the dialog to its default dismissal.
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            removeDialog(dialogGettingInfo);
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

  /**
   * Fills the info dialog from the trackInfo fields, or, for the spinner dialog, starts the
   * background fetch that will later show the info dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case dialogTrackInfo:
      // Each section is shown only when its text is non-empty and hidden with its heading and
      // divider otherwise; an empty title shows the no-title string instead.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView
            .findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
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
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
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
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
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
        textView = (TextView) trackInfoView
            .findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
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
        textView = (TextView) trackInfoView
            .findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView
                .findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the newly set description has been laid out;
              // before that, scrollTo could be clamped.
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
      break;
    // Runs each time the spinner is shown: streams use a metadata task, bundled assets an asset
    // task, and other files a file task. Every listener removes the spinner, fills the trackInfo
    // fields and shows the info dialog.
    case dialogGettingInfo:
      final AudioItem item = gettingTrackInfoItem;
      if (item != null) {
        boolean streaming = item.getTrackType().isStream();
        if (streaming) {
          gettingTrackInfoItem = item;
          MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
            @Override
            public void onMetadataLoaded(ShoutcastMetadata shoutcast) {
              removeDialog(dialogGettingInfo);
              gettingTrackInfoItem = null;
              // The empty metadata is compared by reference. With a title "Station" and song
              // "Song" the title becomes Station, two line separators, then Song; a non-zero
              // status selects the online text.
              if (shoutcast != null && shoutcast != ShoutcastMetadata.empty()) {
                String lineSeparator = System.getProperty("line.separator");
                if (shoutcast.getSongTitle().length() > 0) {
                  trackInfoTitle = item.getTitle() + lineSeparator
                      + lineSeparator + shoutcast.getSongTitle();
                } else {
                  trackInfoTitle = item.getTitle();
                }
                StringBuilder text = new StringBuilder();
                text.append(shoutcast.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline));
                text.append(lineSeparator);
                text.append(getString(
                    R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcast.getCurrentListeners()),
                    Integer.valueOf(shoutcast.getUniqueListeners())));
                text.append(lineSeparator);
                text.append(getString(
                    R.string.metadata_peak_listeners,
                    Integer.valueOf(shoutcast.getPeakListeners())));
                text.append(lineSeparator);
                text.append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(shoutcast.getMaxListeners())));
                text.append(lineSeparator);
                text.append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(shoutcast.getBitrate())));
                trackInfoShoutcast = text.toString();
              } else {
                trackInfoTitle = item.getTitle();
                trackInfoShoutcast = "";
              }
              // Stream results have no artist, album or year, so those sections are hidden by
              // onPrepareDialog.
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.getDescription();
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              trackInfoTask = null;
              showDialog(dialogTrackInfo);
            }
          };
          MetadataTask metadataTask = new MetadataTask(listener);
          trackInfoTask = metadataTask;
          metadataTask.execute(new String[] { item.getUri() });
        } else {
          gettingTrackInfoItem = item;
          TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfoLoaded(TrackInfo trackInfo) {
              removeDialog(dialogGettingInfo);
              gettingTrackInfoItem = null;
              trackInfoTitle = item.getTitle();
              if (trackInfo != null) {
                trackInfoArtist = trackInfo.getArtist();
                trackInfoAlbum = trackInfo.getAlbum();
                trackInfoYear = trackInfo.getYear();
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
              showDialog(dialogTrackInfo);
            }
          };
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try {
              String url = item.getUri();
              // Asset paths are relative to the playlist folder: folder "f" and uri "a.mp3" open
              // "f/a.mp3"; a null or empty folder leaves the uri as is.
              String folder = (playlist != null) ? playlist.getFolder() : null;
              if (folder != null && !"".equals(folder)) {
                url = folder + "/" + url;
              }
              AssetFileDescriptor afd = getAssets().openFd(url);
              assetTask.execute(new AssetFileDescriptor[] { afd });
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(dialogGettingInfo);
                    gettingTrackInfoItem = null;
                    trackInfoTask = null;
                    trackInfoTitle = item.getTitle();
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.getDescription();
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(dialogTrackInfo);
                  }
                });
              }
            }
          } else {
            FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
            trackInfoTask = fileTask;
            fileTask.execute(new String[] { item.getUri() });
          }
        }
      } else if (uiHandler != null) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(dialogGettingInfo);
            Toast.makeText(Radio107568.this, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
          }
        });
      }
      break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * True when there is no telephony manager or the device reports a phone type other than none.
   */
  private boolean canSetRingtone() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Hands the item to SetRingtoneService as a ringtone, notification or alarm sound. External
   * storage must be mounted, streams are refused, and a ringtone is refused on devices without a
   * phone radio; each refusal shows a toast.
   */
  private void setAsSound(int index, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index)
            : null;
        if (item != null) {
          if (item.getTrackType().isStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_FOLDER",
                playlist.getFolder());
            ringtoneIntent.putExtra("galnotro.brazil.radio.SetRingtoneService.RINGTONE_TYPE",
                type);
            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns the display name for a RingtoneManager type and throws IllegalArgumentException for
   * any other value.
   */
  private String getRingtoneTypeName(int type) {
    String typeName = null;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      typeName = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeName = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      typeName = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  /**
   * Builds the share text: the service's now-playing text unless it is the no-track string,
   * followed by the item URI for remote items; without a track it uses the playlist's current
   * item, and with nothing it falls back to the app name.
   */
  private Intent buildShareIntent() {
    String body = "";
    if (audioService != null && audioService.hasTrack()) {
      String trackTitle = audioService.getNowPlayingText();
      if (trackTitle != null && trackTitle.length() > 0
          && !trackTitle.equals(getString(R.string.no_track))) {
        body = getString(R.string.listening_to, trackTitle);
      }

      AudioItem item = audioService.getCurrentItem();
      if (item != null && item.isRemote()) {
        if (body.length() > 0) {
          body += " ";
        }
        body += item.getUri();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      AudioItem item = playlist.getCurrentItem();
      body = getNowPlayingText(item);
    }
    if (body.length() == 0) {
      body = getString(R.string.listening_to,
          ActionBarHelper.getAppName(this, actionBarTheme));
    }
    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
    return intent;
  }

  /**
   * Formats "Title (Album, Artist, Year)", skipping missing parts: a title "T" with artist "A" and
   * year "Y" but no album gives "T (A, Y)". Remote items get a space and their URI appended, and
   * an item with no title is shown as its URI alone.
   */
  private String getNowPlayingText(AudioItem item) {
    String displayTrack = "";
    if (item != null) {
      displayTrack = item.getTitle();
      if (displayTrack != null && displayTrack.length() > 0) {
        boolean hasAlbum = false, hasArtist = false, hasYear = false;
        String album = item.getAlbum();
        String artist = item.getArtist();
        String year = item.getYear();
        if (album != null && album.length() > 0) {
          hasAlbum = true;
        }
        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        }
        if (year != null && year.length() > 0) {
          hasYear = true;
        }
        if (hasAlbum || hasArtist || hasYear) {
          displayTrack += " (";
          if (hasAlbum) {
            displayTrack += album;
            if (hasArtist) {
              displayTrack += ", " + artist;
            }
            if (hasYear) {
              displayTrack += ", " + year;
            }
          } else if (hasArtist) {
            displayTrack += artist;
            if (hasYear) {
              displayTrack += ", " + year;
            }
          } else if (hasYear) {
            displayTrack += year;
          }
          displayTrack += ")";
        }
        if (item.isRemote()) {
          if (displayTrack.length() > 0) {
            displayTrack += " ";
          }
          displayTrack += item.getUri();
        }
      } else {
        String url = item.getUri();
        if (url != null && url.length() > 0) {
          displayTrack = item.getUri();
        } else {
          displayTrack = "";
        }
      }
    }
    // Wrapped in listening_to unless empty; callers fall back to the app name on length() == 0.
    return (displayTrack.length() > 0) ? getString(R.string.listening_to, displayTrack) : "";
  }

  /**
   * Handles the control buttons. Previous and next go to the service when it plays this playlist,
   * otherwise they only move the local cursor and redraw the list.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands the playlist to the service and resets it before sending the play intent with
        // the current index, or 0 when there is no playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.reset();
          Intent playIntent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          playIntent
              .putExtra(
                  "galnotro.brazil.radio.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
          startService(playIntent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this,
              audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
      } else if (id == R.id.indicator_shuffle_box) {
        if (getShuffleMode() == PlaylistOrder.SEQUENTIAL) {
          setShuffleMode(PlaylistOrder.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(PlaylistOrder.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat_box) {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
        // each step.
        RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
        switch (mode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Takes the order from the screen's playlist, then from the service, and falls back to
   * SEQUENTIAL when neither exists.
   */
  private PlaylistOrder getShuffleMode() {
    PlaylistOrder order = null;
    if (order == null) {
      if (playlist != null) {
        order = playlist.getOrder();
      } else if (audioService != null) {
        order = audioService.getPlaylistOrder();
      } else {
        order = PlaylistOrder.SEQUENTIAL;
      }
    }
    return order;
  }

  /**
   * Applies the order to both the screen's playlist and the service's playlist, which may be the
   * same object, then stores its name; the toast appears only for a non-empty message, so menu
   * actions pass null.
   */
  private void setShuffleMode(PlaylistOrder order, String toastMessage) {
    if (playlist != null) {
      playlist.setOrder(order);
    }
    Playlist p = null;
    if (audioService != null) {
      p = audioService.getPlaylist();
    }
    if (p != null) {
      p.setOrder(order);
    }
    SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(prefsPlaylistMode, order.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Same pattern as setShuffleMode for the repeat mode: service, playlist, then the stored name.
   */
  private void setRepeatMode(RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.setRepeatMode(mode);
    }
    SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(prefsRepeatMode, mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Replaces the refresh item with a progress view when the menu exists; otherwise it records the
   * request for onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Refreshes the title, time and buttons, but only while the service plays this playlist. A
   * position of -1 shows 0:00, and while playing the first progress update is scheduled one second
   * ahead.
   */
  private void updateNowPlaying() {
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        final int seekValue = audioService
            .getPosition();
        if (seekValue != -1) {
          setTimeText(TimeFormatter
              .format(seekValue));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            // A pending update is dropped first, so only one chain of updates runs.
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Asks the manager to load playlistJson if it is no older than maxAge milliseconds; the answer
   * is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadIntent = new Intent("galnotro.brazil.radio.Radio107568.PlaylistManager.action.LOAD", null,
        this, Radio107568_PlaylistManager.class);
    loadIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", playlistJson);
    loadIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);
    startService(loadIntent);
  }

  /**
   * The manager reads the playlist from its static current playlist, so that must be set before
   * the save intent starts.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("galnotro.brazil.radio.Radio107568.PlaylistManager.action.SAVE",
        null, this, Radio107568_PlaylistManager.class);
    saveIntent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", playlistJson);
    Radio107568_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Also stores the text in statusText, which is saved with the state and compared against the
   * no-track string when playback stops.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * True only with a bound cache service and a non-empty URL whose cache path exists as a file.
   */
  private boolean cachedFileExists(String url) {
    return audioCacheService != null && url != null && url.length() > 0
        && new File(audioCacheService.getPath(url)).exists();
  }

  // Hands the new playlist to the service, keeping the current track if the
  // service is playing from a compatible playlist
  private void syncPlaylistWithService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        // checkState() runs before the containment and compatibility checks, whatever their
        // outcome.
        Playlist.checkState();
        // The old playlist is compared with the screen's playlist field; callers pass that same
        // field as newPlaylist, so a differing instance that does not match the source ends the
        // sync without handing anything over.
        if (!oldPlaylist.isIdentical(playlist)) {
          if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The old index is kept if it still points at the service's current item; otherwise the
          // item is looked up in the new playlist, first as an item and then by URI. If old index
          // 3 holds a different item and the current one is found at 5, the new current index
          // becomes 5.
          int index = oldPlaylist.getCurrentIndex();
          if (index == -1
              || !AudioItem.areSame(oldPlaylist.getItem(index),
                  audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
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
        // The service's playback state is copied before the playlist is handed over and the
        // service reset.
        newPlaylist.setPlaybackState(audioService.getState());
      }
      audioService.setPlaylist(newPlaylist);
      audioService.reset();
    }
  }

  /**
   * Stopping also forces the time visible, since the blink may have stopped on the hidden phase.
   */
  private void stopBlinking() {
    if (blinkTimer != null && timeCurrentView != null) {
      blinkTimer.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * On connect, stores the service, refreshes the controls, and starts the blink if this playlist
   * is paused. A service with no or an empty playlist receives this one; one whose playlist
   * matches this source has its instance adopted by the screen and adapter, so both share one
   * cursor.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).getService();
      audioServiceBound = true;
      updateNowPlaying();
      if (audioService != null && isPlayingPlaylist()
          && audioService.getState() == PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist musicPlaylist = audioService.getPlaylist();
        if (musicPlaylist == null || musicPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.reset();
          audioService.setAutoPlay(false);
        } else {
          boolean isSame = playlist.matchesSource(musicPlaylist);
          if (isSame) {
            playlist = musicPlaylist;
            audioService.reset();
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) {
              adapter.setPlaylist(musicPlaylist);
            }
          }
        }
        if (needsResume) {
          playTrackAt(0);
          needsResume = false;
        }
      }
    }

    // Only the bound flag is cleared here; onStop releases the bind and clears both flags.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      audioServiceBound = false;
    }
  };

  /**
   * On connect, the cache service is switched to this screen's cache file; on disconnect,
   * playlistLoader is dropped as well.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
      cacheServiceBound = true;
      audioCacheService.switchCacheFile("Radio107568_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      playlistLoader = null;
    }
  };

  /**
   * Background pass over the playlist that reconciles cache entries with the player: it clears
   * stale cached flags, starts queued auto-downloads, marks non-current playing or streaming
   * entries stopped, and marks the current item by the service's state. It returns whether
   * anything changed, and the activity field must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
    Radio107568 activity;

    @Override
    protected final Boolean doInBackground(Object... params) {
      boolean updated;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences
            .isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean sameAsCurrent = activity.playlist.isSamePlaylist(activity.audioService
              .getPlaylist());
          // When the service plays another playlist, an empty item stands in as the current item,
          // and every playing or streaming entry is marked stopped.
          AudioItem currentItem = sameAsCurrent ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          int count = activity.playlist.size();
          updated = false;
          // The loop also checks isCancelled, so cancelling in onStop ends the pass early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.getUri();
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // Downloaded items lose their cached flag unless caching is enabled and the
                // file is present.
                if (cacheItem.isCached()
                    && !(cacheEnabled && activity.cachedFileExists(url))) {
                  activity.audioCacheService.setCached(url, false);
                  updated = true;
                }
                CacheState state = cacheItem.getState();
                if (autoDownload
                    && state == CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.getTrackType().isStream()) {
                    activity.audioCacheService.download(item.getUri(), false,
                        false);
                  }
                } else if ((state == CacheState.PLAYING
                    || state == CacheState.STREAMING)
                    && (!sameAsCurrent || !isCurrent)) {
                  activity.audioCacheService.setStatus(url,
                      CacheState.STOPPED);
                  updated = true;
                }
              }
              // The current item's status follows the service: streaming or playing while playing,
              // paused while paused, and unchanged when stopped.
              if (sameAsCurrent && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url,
                        CacheState.STREAMING);
                    updated = true;
                  } else {
                    activity.audioCacheService.setStatus(url,
                        CacheState.PLAYING);
                    updated = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService
                      .setStatus(url, CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // Without a service only the cached flags are reconciled.
          int count = activity.playlist.size();
          updated = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.getUri();
              if (activity.audioCacheService.hasItem(url)
                  && activity.audioCacheService.getItem(url).isCached()
                  && !(cacheEnabled && activity.cachedFileExists(url))) {
                activity.audioCacheService.setCached(url, false);
                updated = true;
              }
            }
          }
        }
      } else {
        updated = false;
      }
      return new Boolean(updated);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // The list is redrawn only when the pass changed something and was not cancelled.
      if (!isCancelled() && result) {
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Each tick shows or hides the time according to blinkVisible and then flips it; the tick timing
   * belongs to BlinkController.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Shows the service position and reposts itself every 1000 ms while playing, on the seek bar
   * when present, otherwise on the time view; a position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int seekValue = audioService.getPosition();
          if (seekValue != -1) {
            seekBar.setProgress(seekValue);
            setTimeText(TimeFormatter.format(seekValue));
          } else {
            seekBar.setProgress(seekValue);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          final int seekValue = audioService.getPosition();
          if (seekValue != -1) {
            setTimeText(TimeFormatter.format(seekValue));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Play is hidden and pause shown only while the service is playing this playlist; stop is left
   * untouched.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean activePlaylist = isPlaying && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (activePlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (activePlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Reuses one Toast, so a new message replaces the text of the one on screen instead of queueing
   * behind it.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  /**
   * Stores the first visible row and its top offset; row 4 scrolled up 30 pixels stores 4 and -30,
   * which refreshList restores through setSelectionFromTop. It also stores the playlist's player
   * state and current index.
   */
  private void savePlaybackPosition() {
    int index = getListView().getFirstVisiblePosition();
    View v = getListView().getChildAt(0);
    int top = (v == null) ? 0 : v.getTop();
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt(prefsPlaylistIndex, index);
        editor.putInt(prefsPlaylistListTop, top);
        if (playlist != null) {
          editor.putString(prefsPlayerStateName, playlist.getPlayerState().name());
          editor.putInt(prefsCurrentTrack, playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio107568 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors service broadcasts in the controls, ignoring all of them unless the service plays this
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingPlaylist()) {
        if ("galnotro.brazil.radio.broadcast.STATE_CHANGED".equals(action)) {
          final String trackState = intent
              .getStringExtra("galnotro.brazil.radio.extra.STATE");
          intent.getIntExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 0);
          // The state extra must name a PlaybackState constant; valueOf throws for null or unknown
          // names.
          PlaybackState playbackState = PlaybackState.valueOf(trackState);
          switch (playbackState) {
          // Preparing shows the pause button early and resets the time; Stopped clears the title
          // unless it already shows the no-track text; Playing restarts the progress chain; Paused
          // starts the blink.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateNowPlaying();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
          }
          // Rows are redrawn after every state change so their playing indicators follow the
          // service.
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("galnotro.brazil.radio.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            final int seekValue = intent.getIntExtra(
                "galnotro.brazil.radio.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekValue);
            setTimeText(TimeFormatter.format(seekValue));
          } else {
            final int seekValue = intent.getIntExtra(
                "galnotro.brazil.radio.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(seekValue));
          }
        } else if ("galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action)) {
          // An empty text shows the no-track string; while the service is stopped, other text is
          // blanked unless the no-track string is already showing.
          String displayTrack = intent.getStringExtra("galnotro.brazil.radio.extra.NOW_PLAYING_TEXT");
          if (displayTrack == null || displayTrack.length() == 0) {
            displayTrack = getString(R.string.no_track);
          } else if (audioService != null
              && audioService.getState() == PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            displayTrack = "";
          }
          setTrackTitle(displayTrack);
        } else if ("galnotro.brazil.radio.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("galnotro.brazil.radio.broadcast.ERROR".equals(action)) {
          final String errorMessage = intent
              .getStringExtra("galnotro.brazil.radio.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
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
   * Applies playlist manager replies: a loaded or expanded playlist replaces the screen's one, a
   * missing saved file triggers an expansion, and expansion errors end the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("galnotro.brazil.radio.Radio107568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided against the old playlist: a restart is needed only when a service exists and has
        // no playlist or one matching this screen's; a null service leaves it false.
        boolean serviceRestartNeeded = true;
        if (audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist()
                .isSamePlaylist(playlist))) {
          serviceRestartNeeded = false;
        }
        // The loaded playlist keeps the current repeat mode and shuffle order. These settings are
        // not read from what was stored with it.
        RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
        PlaylistOrder order = getShuffleMode();
        Playlist newPlaylist = Radio107568_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.setRepeatMode(repeatMode);
          playlist.setOrder(order);
          syncPlaylistWithService(playlist);
          refreshList(getListView());
          // The loaded playlist is saved again after it is synced.
          savePlaylist();
          if (serviceRestartNeeded) {
            audioService.setPlaylist(playlist);
            audioService.reset();
          }
          updateNowPlaying();
          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("galnotro.brazil.radio.Radio107568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Nothing usable was saved, so the playlist is rebuilt by expansion, which also saves it.
        expandPlaylist();
      } else if ("galnotro.brazil.radio.Radio107568.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same as the loaded case, but without saving here, since the expand request asked the
        // manager to save after expanding, and the spinner started by expandPlaylist is hidden.
        boolean serviceRestartNeeded = true;
        if (audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist()
                .isSamePlaylist(playlist))) {
          serviceRestartNeeded = false;
        }
        RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
        PlaylistOrder order = getShuffleMode();
        Playlist newPlaylist = Radio107568_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.setRepeatMode(repeatMode);
          playlist.setOrder(order);
          syncPlaylistWithService(playlist);
          refreshList(getListView());
          if (serviceRestartNeeded) {
            audioService.setPlaylist(playlist);
            audioService.reset();
          }
        }
        hideRefreshProgress();
      } else if ("galnotro.brazil.radio.Radio107568.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("galnotro.brazil.radio.Radio107568.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING changes the
        // screen by ending the spinner.
        String status = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

}
