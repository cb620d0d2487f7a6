/*
 * Shows a list of audio tracks and streams, lets the user play, pause, step through and inspect
 * them, and keeps that list in step with a bound AudioService. The playlist is either built
 * straight from resource arrays or, when it counts as expandable, loaded, expanded and saved by
 * Radio107562_PlaylistManager, which answers through broadcasts handled by
 * PlaylistManagerReceiver. Playback state flows back through AudioServiceReceiver and a one-second
 * position poller, which drive the title, time text, seek bar, play/pause buttons and a
 * paused-state blink. Lifecycle methods pair up: onStart binds the service and registers the three
 * receivers, and onStop saves, unbinds and unregisters them. Track info and share text are
 * assembled from the playlist items, with background tasks feeding a progress dialog and then a
 * detail dialog.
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
 * Activity behind the radio track list; it is also the click listener for the play, pause, stop,
 * previous, next, shuffle and repeat controls, all dispatched by view id in onClick.
 */
public class Radio107562
  extends SherlockListActivity
  implements View.OnClickListener
{
  /**
   * Resolved action bar color, passed to ActionBarHelper in onCreate and again in onStart, and
   * used when the app name is fetched for share text.
   */
  int themeColor = -1;
  /**
   * Added to every list row position before it is used as a playlist index, in item clicks and
   * both context menu methods; with its default of 0 a row maps to the playlist index of the same
   * number.
   */
  private int listOffset;
  /**
   * Static, so every instance shares one builder; onCreate asks it for the "list" options handed
   * to ActionBarHelper.applyOptions.
   */
  private static ActionBarHelper.ThemeBuilder listHelper = new ActionBarHelper.ThemeBuilder();
  /**
   * Set when showProgress runs before the refresh menu item exists; onCreateOptionsMenu checks it
   * and shows the spinner once the item is created. It is saved in the instance bundle so the
   * spinner survives recreation.
   */
  private boolean startProgressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; true only when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True when the playlist comes through the playlist manager (load, expand, save) rather than
   * from the resource arrays alone; onRestart and onStop act only when it is set.
   */
  private boolean playlistExpandable;
  /**
   * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
   * onResume, then cleared so a later resume does not jump back.
   */
  private Parcelable listState;
  private Playlist playlist;
  /**
   * When true, the next successful service connection or list refresh starts track 0 and clears
   * the flag; onCreate always resets it to false.
   */
  private boolean pendingPlaylistSync;
  /**
   * True between onRetainNonConfigurationInstance and the following onPause, which resets it.
   */
  private boolean configRetained;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private AudioService audioService;
  /**
   * Set only in onServiceConnected; onServiceDisconnected and onStop clear it.
   */
  private boolean serviceBound = false;
  /**
   * Set when bindService is called and cleared in onStop, so onStart does not issue a second bind
   * while the first is still connecting.
   */
  private boolean bindRequested = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private ImageView backgroundImage;
  private View trackInfoView;
  /**
   * The trackInfo fields hold what the track info dialog (id 2) displays; they are written by the
   * lookup listeners and round-trip through the instance bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while the track info dialog is meant to be visible; cleared by its OK button or cancel.
   */
  boolean showingTrackInfo;
  /**
   * Item whose track info lookup is in progress; it is saved in the bundle so a recreated activity
   * knows a lookup was running.
   */
  AudioItem trackInfoItem;
  /**
   * Running lookup task; cancelled on destroy or when the progress dialog is cancelled, and set to
   * null when its listener fires.
   */
  TrackInfoTask trackInfoTask;
  /**
   * These flags gate the ringtone, notification, alarm and share entries of the row context menu
   * and the matching handlers in onContextItemSelected.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  /**
   * Controls whether the action bar share item survives onCreateOptionsMenu; with false it is
   * removed.
   */
  private boolean shareMenuEnabled = false;
  private CacheStatusTask cacheStatusTask;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private String statusText;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  /**
   * One toast is reused so a new status message replaces the old text instead of queuing another
   * toast.
   */
  private Toast statusToast = null;
  /**
   * Toggled on each blinker tick; the tick shows the time when it is true and hides it when false,
   * then flips it.
   */
  private boolean blinkVisible = false;
  private static boolean debugEnabled = true;
  /**
   * Created on the thread that builds the activity, so runnables posted to it run on the main
   * thread.
   */
  private final Handler handler = new Handler();
  private MenuItem refreshMenuItem;
  /**
   * Display rotation captured at the end of onCreate; stays -1 if no default display is returned.
   */
  private int rotation = -1;
  private PlaylistLoader playlistLoader;
  /**
   * Callback for the AudioService binding started in onStart or playTrack; on connect it
   * reconciles the service playlist with this activity's.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder is expected to be a ServiceBinder whose getService returns the AudioService
      // instance.
      Radio107562.this.audioService = ((AudioService)((ServiceBinder)service).getService());
      Radio107562.this.serviceBound = true;
      Radio107562.this.updateNowPlaying();
      // A service already paused on this playlist resumes the blink of the time text, matching the
      // Paused branch of AudioServiceReceiver.
      if ((Radio107562.this.audioService != null) && (Radio107562.this.isServiceOnThisPlaylist()) && (Radio107562.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Radio107562.this.startBlinking();
      }
      if ((Radio107562.this.playlist != null) && (Radio107562.this.audioService != null))
      {
        Playlist p = Radio107562.this.audioService.getPlaylist();
        // An idle service with no tracks is given this activity's playlist, reset, and left with
        // auto-play off, so nothing starts on its own.
        if ((p == null) || (p.size() == 0))
        {
          Radio107562.this.audioService.setPlaylist(Radio107562.this.playlist);
          Radio107562.this.audioService.reset();
          Radio107562.this.audioService.setAutoPlay(false);
        }
        else if (Radio107562.this.playlist.matchesSource(p))
        {
          Radio107562.this.playlist = p;
          Radio107562.this.audioService.reset();
          Radio107562.this.audioService.setAutoPlay(false);
          
          PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio107562.this.getListAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(p);
          }
        }
        // A play request made before the service was available is carried out here, starting at
        // track 0.
        if (Radio107562.this.pendingPlaylistSync)
        {
          Radio107562.this.playTrack(0);
          Radio107562.this.pendingPlaylistSync = false;
        }
      }
    }
    
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      Radio107562.this.serviceBound = false;
    }
  };
  /**
   * Binding to the cache service; on connect it points the cache at this station's own cache file.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      Radio107562.this.audioCacheService = ((AudioCacheService)((ServiceBinder)service).getService());
      Radio107562.this.cacheBound = true;
      Radio107562.this.audioCacheService.switchCacheFile("Radio107562_cache.dat");
    }
    
    public final void onServiceDisconnected(ComponentName className)
    {
      Radio107562.this.cacheBound = false;
      // The loader is dropped together with the cache binding.
      Radio107562.this.playlistLoader = null;
    }
  };
  /**
   * Tick runnable for the blink of the current-time text; BlinkController decides when it runs.
   */
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    public final void run()
    {
      if (Radio107562.this.currentTimeView != null)
      {
        if (Radio107562.this.blinkVisible) {
          // 0 and 4 are View.VISIBLE and View.INVISIBLE; INVISIBLE keeps the text's layout space,
          // so the row does not jump while blinking.
          Radio107562.this.currentTimeView.setVisibility(0);
        } else {
          Radio107562.this.currentTimeView.setVisibility(4);
        }
        Radio107562.this.blinkVisible = (!Radio107562.this.blinkVisible);
      }
    }
  });
  /**
   * Polls the service once a second while it is playing; each run reposts itself only if playback
   * is still going, so pausing or stopping ends the loop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (Radio107562.this.audioService != null)
      {
        if (Radio107562.this.seekBar != null)
        {
          int position = Radio107562.this.audioService.getPosition();
          // A position of -1 means the service has no position; the time text then shows "0:00".
          if (position != -1)
          {
            Radio107562.this.seekBar.setProgress(position);
            Radio107562.this.setTimeText(TimeFormatter.format(position));
          }
          else
          {
            Radio107562.this.seekBar.setProgress(position);
            Radio107562.this.setTimeText("0:00");
          }
          if (Radio107562.this.audioService.isPlaying()) {
            Radio107562.this.seekBar.postDelayed(Radio107562.this.progressUpdater, 1000L);
          }
        }
        else
        {
          // Without a seek bar the poller reposts itself on the time view instead.
          int position = Radio107562.this.audioService.getPosition();
          if (position != -1) {
            Radio107562.this.setTimeText(TimeFormatter.format(position));
          } else {
            Radio107562.this.setTimeText("0:00");
          }
          if (Radio107562.this.audioService.isPlaying()) {
            Radio107562.this.currentTimeView.postDelayed(Radio107562.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the controls, action bar and background, restores saved fields, then either builds the
   * playlist from resources or asks the playlist manager to load it.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);
    
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null)
    {
      // -1 is View.NO_ID, so the inflated controls layout keeps the id from its own root view.
      musicControls.setLayoutResource(R.layout.radio_controls);
      musicControls.setInflatedId(-1);
      View inflatedView = musicControls.inflate();
      if (inflatedView == null)
      {
        // 8 is View.GONE; the stub is removed from layout when inflation yields nothing.
        musicControls.setVisibility(8);
      }
      else
      {
        TextView trackTitleView = (TextView)inflatedView.findViewById(R.id.track_title);
        if (trackTitleView != null) {
          try
          {
            // If ColorParser rejects the string, the catch below leaves the title's default color.
            trackTitleView.setTextColor(ColorParser.parseColor("#bebebe"));
          }
          catch (IllegalArgumentException localIllegalArgumentException) {}
        }
      }
    }
    // Buttons are looked up only if not already held; updatePlayPauseButtons uses the same lazy
    // lookup.
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // The theme color is resolved once per instance; -1 marks it as not yet looked up.
    if (themeColor == -1) {
      themeColor = ActionBarHelper.getThemeColor(this);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      ActionBarHelper.applyOptions(actionBar, false, listHelper.build(this, "list"));
      ActionBarHelper.applyTheme(this, actionBar, themeColor);
    }
    ListView lv = getListView();
    // Registers the list so long presses call onCreateContextMenu.
    registerForContextMenu(lv);
    
    backgroundImage = ((ImageView)findViewById(R.id.background_image));
    if (backgroundImage != null) {
      ImageLoader.load(backgroundImage, getResources(), R.drawable.radio107562_background_image);
    }
    View backgroundFrosting = findViewById(R.id.background_frosting);
    if (backgroundFrosting != null) {
      backgroundFrosting.setBackgroundColor(2134061875);
    }
    // True when a lookup was in progress or the detail dialog was showing at save time; it
    // switches the playlist load below to a zero maximum age.
    boolean restoringTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      
      trackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (trackInfoItem != null) {
        restoringTrackInfo = true;
      } else if (showingTrackInfo) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      // The saved title is shown again before any service connection exists.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    pendingPlaylistSync = false;
    // Skipped when the manager is already loading or expanding, so a recreated activity does not
    // start a second request.
    if (!Radio107562_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio107562_track_types, R.array.Radio107562_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 86,400,000 ms is 24 hours; any restore of track info passes 0 instead.
        long maxAge;
        if ((showingTrackInfo) || (restoringTrackInfo)) {
          maxAge = 0L;
        } else {
          maxAge = 86400000L;
        }
        requestPlaylistLoad(maxAge);
      }
      else
      {
        // Non-expandable playlists are built in place from the four resource arrays, sequence
        // taken from getShuffleMode and repeat off, and shown at once.
        playlist = new Playlist.PlaylistBuilder(this).setFolder("Radio107562/radio_playlist_481062_522223_107562").addTracks(this, R.array.Radio107562_track_files, R.array.Radio107562_track_titles, R.array.Radio107562_track_descriptions, R.array.Radio107562_track_types).setSource(Playlist.PlaylistSource.AUTOMATIC).setOrder(getShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
        refreshList(lv);
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // A fresh start while the manager is busy still needs both flags; a restored bundle
        // already supplied them above.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio107562_track_types, R.array.Radio107562_track_files);
      }
      if (Radio107562_PlaylistManager.isExpanding(this)) {
        showProgress();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume while this screen is
    // shown.
    setVolumeControlStream(3);
    
    ActivityTracker.activityCreated(this);
    ActivityHelper.setUp(this);
    
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
  }
  
  /**
   * Binds the service once, registers each receiver once, and redraws the now-playing state;
   * onStop undoes every step.
   */
  protected void onStart()
  {
    super.onStart();
    
    ActivityTracker.activityStarted(this);
    
    ActionBarHelper.applyTheme(getSupportActionBar(), themeColor);
    
    playerType = PodcastPreferences.getPlayMode(this);
    if (!this.serviceBound) {
      if (!this.bindRequested)
      {
        this.bindRequested = true;
        // The bind intent also carries the START action and player type 3, the same type that the
        // play button sends.
        Intent bindIntent = new Intent("galnotro.brazil.radio.audio.action.START", null, this, AudioService.class);
        bindIntent.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
        // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not running.
        bindService(bindIntent, this.audioServiceConnection, 1);
      }
    }
    if (this.audioServiceReceiver == null)
    {
      // Playback broadcasts from AudioService: state, now-playing text, position, track change and
      // error.
      IntentFilter filter = new IntentFilter("galnotro.brazil.radio.broadcast.STATE_CHANGED");
      
      filter.addAction("galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("galnotro.brazil.radio.broadcast.POSITION_CHANGED");
      filter.addAction("galnotro.brazil.radio.broadcast.TRACK_CHANGED");
      filter.addAction("galnotro.brazil.radio.broadcast.ERROR");
      
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("galnotro.brazil.radio.SetRingtoneService.RINGTONE_SET");
      
      filter.addAction("galnotro.brazil.radio.SetRingtoneService.ERROR");
      
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      // Results of the playlist manager; the actions here must match those tested in
      // PlaylistManagerReceiver.
      IntentFilter filter = new IntentFilter("galnotro.brazil.radio.Radio107562.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      filter.addAction("galnotro.brazil.radio.Radio107562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("galnotro.brazil.radio.Radio107562.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("galnotro.brazil.radio.Radio107562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("galnotro.brazil.radio.Radio107562.PlaylistManager.broadcast.ERROR");
      
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    updateNowPlaying();
  }
  
  /**
   * For expandable playlists the manager's saved status decides the next step: EXPANDED triggers
   * another expansion, SAVED a load allowing a day-old copy; any other status does nothing.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      ActivityTracker.activityRestarted();
      PlaylistStatus status = Radio107562_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
  }
  
  /**
   * The list scroll state is applied here, after onRestoreInstanceState has run, and used only
   * once.
   */
  protected void onResume()
  {
    super.onResume();
    if (listState != null)
    {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    ActivityTracker.activityResumed(this);
  }
  
  /**
   * ActivityTracker is told before the superclass handles back, which may finish the activity.
   */
  public void onBackPressed()
  {
    ActivityTracker.backPressed(this);
    super.onBackPressed();
  }
  
  /**
   * Saves the list position and playback state to preferences on every pause, so refreshList can
   * restore them later.
   */
  protected void onPause()
  {
    ActivityTracker.activityPaused(this);
    super.onPause();
    savePlaylistState();
    configRetained = false;
  }
  
  protected void onUserLeaveHint()
  {
  }
  
  /**
   * Releases what onStart acquired; unbinding runs if the bind was merely requested, because the
   * connection may not have arrived yet.
   */
  protected void onStop()
  {
    super.onStop();
    // A save is skipped while the manager is already saving or expanding.
    if ((this.playlistExpandable) && (!Radio107562_PlaylistManager.isSavingOrExpanding(this))) {
      requestPlaylistSave();
    }
    if (this.cacheStatusTask != null)
    {
      this.cacheStatusTask.cancel(true);
      this.cacheStatusTask = null;
    }
    if ((this.serviceBound) || (this.bindRequested))
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // The progress updater and the blinker stop here; onStart's rebind starts them again.
    stopBlinking();
    if (this.currentTimeView != null) {
      this.currentTimeView.removeCallbacks(this.progressUpdater);
    }
    // Clearing the title view makes the next updateNowPlaying rewrite the title, since it sets the
    // title only when this reference is null.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshProgress();
    
    ActivityTracker.activityStopped(this);
  }
  
  /**
   * Cancels a pending track info lookup and drops references to the service and the background
   * image.
   */
  protected void onDestroy()
  {
    ActivityTracker.activityDestroyed(this);
    super.onDestroy();
    
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    if (this.backgroundImage != null)
    {
      // Both drawables are cleared so the image view releases the background bitmap.
      this.backgroundImage.setImageDrawable(null);
      this.backgroundImage.setBackgroundDrawable(null);
      this.backgroundImage = null;
    }
  }
  
  /**
   * Marks that the activity is being recreated for a configuration change; onPause clears the
   * mark.
   */
  public Object onRetainNonConfigurationInstance()
  {
    this.configRetained = true;
    
    return super.onRetainNonConfigurationInstance();
  }
  
  /**
   * Every key written here is read back in onCreate or onRestoreInstanceState, so a renamed key
   * must change in both places.
   */
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    this.listState = getListView().onSaveInstanceState();
    savedInstanceState.putParcelable("listState", this.listState);
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog scroll offset is captured only while the detail dialog is showing; otherwise the
    // key is left out and onCreate falls back to 0.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null)
      {
        trackInfoScrollY = scroller.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }
  
  /**
   * Only the list state is taken here; onResume applies it.
   */
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    this.listState = savedInstanceState.getParcelable("listState");
  }
  
  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
   * result; the new list arrives later as a PLAYLIST_EXPANDED broadcast.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("galnotro.brazil.radio.Radio107562.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107562_PlaylistManager.class);
    
    // An empty playlist carrying folder, order, repeat mode and owner is handed over through a
    // static field, to be filled by the manager.
    Playlist expandingPlaylist = new Playlist.PlaylistBuilder(this).setFolder("Radio107562/radio_playlist_481062_522223_107562").setSource(Playlist.PlaylistSource.AUTOMATIC).setOrder(getShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
    if (expandingPlaylist != null)
    {
      Radio107562_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
      
      intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107562_track_files);
      
      intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107562_track_titles);
      
      intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107562_track_descriptions);
      
      intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107562_track_types);
      
      intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107562_playlist.json");
      
      // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch of the
      // receiver requests no save of its own.
      intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      
      startService(intent);
      showProgress();
    }
    else
    {
      // If no playlist can be built, the current list is redrawn instead and no progress is shown.
      Toast.makeText(this, R.string.unable_to_expand_playlist, 1).show();
      
      ListView lv = getListView();
      refreshList(lv);
    }
  }
  
  /**
   * Installs the adapter on first use and swaps the playlist into it after that, then restores the
   * scroll position saved by savePlaylistState.
   */
  private void refreshList(ListView lv)
  {
    if (lv != null)
    {
      if (getListAdapter() == null)
      {
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio107562));
      }
      else
      {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(playlist);
        }
      }
      // With no saved values both default to 0, which scrolls to the top of the list.
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        int listIndex = prefs.getInt("listIndex", 0);
        int listTop = prefs.getInt("listTop", 0);
        getListView().setSelectionFromTop(listIndex, listTop);
      }
      if ((pendingPlaylistSync) && (playlist != null) && (audioService != null))
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // A pending play starts track 0 only when the service is stopped, or paused on a different
        // playlist.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
        pendingPlaylistSync = false;
      }
    }
  }
  
  /**
   * Makes trackIndex current, gives the playlist to the service and asks it to play that index;
   * needs the list adapter that refreshList installs.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
    if (item != null) {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.reset();
        audioService.setAutoPlay(false);
        // The play request goes through startService with the track index, using the action string
        // the service itself supplies.
        Intent bindIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        bindIntent.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX", trackIndex);
        startService(bindIntent);
        // Nulling the title view lets updateNowPlaying write the new track's title.
        trackTitleView = null;
        // If the service is not yet bound, binding is started with the same intent and
        // onServiceConnected finishes the update.
        if (!serviceBound)
        {
          bindRequested = true;
          bindService(bindIntent, audioServiceConnection, 1);
        }
        else
        {
          updateNowPlaying();
        }
      }
    }
  }
  
  /**
   * Negative indexes are ignored; the superclass is called in every case.
   */
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    int index = listOffset + position;
    if (index >= 0) {
      playTrack(index);
    }
    super.onListItemClick(l, v, position, id);
  }
  
  /**
   * Applies the repeat mode to the service and the local playlist, persists it under REPEAT_MODE
   * in the shared AudioActivity preferences, and toasts the message if one is given.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.setRepeatMode(mode);
    }
    SharedPreferences prefs = getSharedPreferences("galnotro.brazil.radio.AudioActivity", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously before returning.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showStatusToast(message);
    }
  }
  
  /**
   * Changes the order of both the local playlist and the service's active one, persists it under
   * PLAYLIST_MODE, and toasts the message if one is given.
   */
  private void setShuffleMode(Playlist.PlaylistOrder mode, String message)
  {
    if (playlist != null) {
      playlist.setOrder(mode);
    }
    Playlist activePlaylist = null;
    if (audioService != null) {
      activePlaylist = audioService.getPlaylist();
    }
    if (activePlaylist != null) {
      activePlaylist.setOrder(mode);
    }
    SharedPreferences prefs = getSharedPreferences("galnotro.brazil.radio.AudioActivity", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showStatusToast(message);
    }
  }
  
  /**
   * The playlist's order, else the service's, else SEQUENTIAL.
   */
  private Playlist.PlaylistOrder getShuffleMode()
  {
    Playlist.PlaylistOrder result = null;
    if (result == null) {
      if (playlist != null) {
        result = playlist.getOrder();
      } else if (audioService != null) {
        result = audioService.getPlaylistOrder();
      } else {
        result = Playlist.PlaylistOrder.SEQUENTIAL;
      }
    }
    return result;
  }
  
  /**
   * Stores the first visible row and its pixel offset; for example, row 12 scrolled up by 30 px
   * stores 12 and -30, and setSelectionFromTop(12, -30) in refreshList restores exactly that view.
   */
  private void savePlaylistState()
  {
    int index = getListView().getFirstVisiblePosition();
    View v = getListView().getChildAt(0);
    // An empty list has no child view, so the offset becomes 0.
    int top = v == null ? 0 : v.getTop();
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);
        if (playlist != null)
        {
          // Playback state and current index are stored only when a playlist exists.
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }
  
  /**
   * Inflates the station menu and the default menu, removing the share item unless
   * shareMenuEnabled and the refresh item unless needRefreshAction.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getSupportMenuInflater();
    
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled)
    {
      MenuItem shareActionItem = menu.findItem(R.id.share);
      if (shareActionItem != null)
      {
        ShareActionProvider shareActionProvider = (ShareActionProvider)shareActionItem.getActionProvider();
        if (shareActionProvider != null)
        {
          // The provider gets its share intent when the menu is built, from what is playing at
          // that moment.
          shareActionProvider.setShareHistoryFileName("share_history.xml");
          Intent shareIntent = buildShareIntent();
          shareActionProvider.setShareIntent(shareIntent);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    inflater.inflate(R.menu.default_options_menu, menu);
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before this menu existed is shown now that the refresh item can hold
      // it.
      if (startProgressPending) {
        showProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Handles stop, refresh, share, shuffle, repeat and go-to-track items; anything not marked
   * handled is offered to ActionBarHelper and then to the superclass.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    case R.id.stop: 
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      handled = true;
      
      break;
    case R.id.refresh: 
      // The scroll position is saved before the expansion replaces the list, so refreshList can
      // restore it afterwards.
      savePlaylistState();
      expandPlaylist();
      
      handled = true;
      break;
    case R.id.share: 
      Intent shareIntent = buildShareIntent();
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_on: 
      // The shuffle cases leave handled false, so the item is still passed on to ActionBarHelper
      // and the superclass.
      setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
      
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
      
      break;
    case R.id.repeat_mode_off: 
      // Repeat changes are handled only when a playlist exists; without one they fall through to
      // the helpers.
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        
        handled = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        
        handled = true;
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        
        handled = true;
      }
      break;
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      
      handled = true;
    }
    return (handled) || (ActionBarHelper.handleOptionsItem(this, item)) || (super.onOptionsItemSelected(item));
  }
  
  /**
   * True only when the service is known and its playlist counts as the same playlist as this
   * activity's; most receiver and UI updates are skipped otherwise.
   */
  private boolean isServiceOnThisPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  /**
   * Builds the long-press menu; each entry's group id selects the action in onContextItemSelected
   * and its item id carries the row position.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    int index = info.position + listOffset;
    // Rows beyond the playlist get no menu entries at all.
    if ((playlist != null) && (playlist.isValidIndex(index)))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.getTitle());
        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs both the setting and a telephony-capable device.
      if ((ringtoneEnabled) && 
        (hasTelephony())) {
        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Dispatches on the group id set when the menu was built; the item id plus listOffset gives the
   * playlist index, and an id of -1 goes straight to the superclass.
   */
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    int listIndex = item.getItemId();
    boolean handled = true;
    if (listIndex != -1)
    {
      listIndex += listOffset;
      switch (item.getGroupId())
      {
      case 6: 
        if (playlist != null)
        {
          AudioItem localItem = playlist.getItem(listIndex);
          if (localItem != null)
          {
            localItem.getTrackType().isStream();
            // The item is stored so onPrepareDialog for the progress dialog (id 3) knows which
            // track to look up.
            trackInfoItem = localItem;
            showDialog(3);
          }
        }
        break;
      case 14: 
        playTrack(listIndex);
        break;
      case 15: 
        playTrack(listIndex);
        break;
      case 16: 
        // Pause and stop act only when the row is the current track of the service's own copy of
        // this playlist.
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(listIndex)))
        {
          audioService.reset();
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
        break;
      case 17: 
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(listIndex)))
        {
          audioService.reset();
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
        break;
      // For the current track the service is cleared as well; for other tracks only the cache
      // priority drops to 0, and only when the cache service is bound.
      case 18: 
        if ((audioService != null) && (playlist != null))
        {
          boolean needUpdate = false;
          if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(listIndex)))
          {
            audioService.reset();
            audioService.setAutoPlay(false);
            audioService.clearCurrent();
            if (audioCacheService != null) {
              audioCacheService.setPriority(playlist.getUri(listIndex), 0);
            }
            needUpdate = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setPriority(playlist.getUri(listIndex), 0);
            
            needUpdate = true;
          }
          if (needUpdate)
          {
            BaseAdapter adapter = (BaseAdapter)getListAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // The sound types 1, 2 and 4 are the values getSoundTypeName names as ringtone, notification
      // and alarm; the handlers recheck the enabling flag.
      case 1: 
        if (ringtoneEnabled) {
          setSystemSound(listIndex, 1);
        }
        break;
      case 2: 
        if (notificationSoundEnabled) {
          setSystemSound(listIndex, 2);
        }
        break;
      case 3: 
        if (alarmSoundEnabled) {
          setSystemSound(listIndex, 4);
        }
        break;
      case 4: 
        if (shareEnabled)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem shareItem = playlist.getItem(listIndex);
            if (shareItem != null)
            {
              String shareText = buildShareText(shareItem);
              // An item that yields no text is shared as the "listening to" message with the app
              // name.
              if (shareText.length() == 0)
              {
                String appName = ActionBarHelper.getAppName(this, themeColor);
                shareText = getString(R.string.listening_to, appName);
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Downloads only non-stream, downloadable items; a bound cache service is called directly,
      // otherwise a DOWNLOAD intent starts it. Group 11 asks for auto-play after download, group
      // 12 does not.
      case 11: 
        if (playlist != null)
        {
          AudioItem cacheItem = playlist.getItem(listIndex);
          if ((cacheItem != null) && (cacheItem.isDownloadable()) && (!cacheItem.getTrackType().isStream()))
          {
            if (audioCacheService != null) {
              audioCacheService.download(cacheItem.getUri(), false, true);
            } else {
              Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              
              intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", cacheItem.getUri());
              
              intent.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", true);
              startService(intent);
            }
          }
        }
        break;
      case 12: 
        if (playlist != null)
        {
          AudioItem cacheItem = playlist.getItem(listIndex);
          if ((cacheItem != null) && (cacheItem.isDownloadable()) && (!cacheItem.getTrackType().isStream()))
          {
            if (audioCacheService != null) {
              audioCacheService.download(cacheItem.getUri(), false, false);
            } else {
              Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              
              intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", cacheItem.getUri());
              
              intent.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; there is no intent fallback.
      case 13: 
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem cacheItem = playlist.getItem(listIndex);
          if (cacheItem != null) {
            audioCacheService.cancelDownload(cacheItem.getUri());
          }
        }
        break;
      // Deletion uses the bound cache service if present, else a DELETE intent.
      case 19: 
        if (playlist != null)
        {
          AudioItem cacheItem = playlist.getItem(listIndex);
          if (cacheItem != null)
          {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(cacheItem.getUri());
            } else {
              Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              
              intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", cacheItem.getUri());
              
              startService(intent);
            }
          }
        }
        break;
      default: 
        handled = super.onContextItemSelected(item);
        break;
      }
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }
  
  /**
   * Dialog 0 comes from DialogFactory, 2 shows track details, 3 is the indeterminate wait shown
   * while track info loads.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 0: 
      dialog = DialogFactory.create(this);
      break;
    case 2: 
      LayoutInflater infl = LayoutInflater.from(this);
      // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
      // and scroll position.
      trackInfoView = infl.inflate(R.layout.audio_track_info, null);
      
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dlg, int btn)
        {
          Radio107562.this.showingTrackInfo = false;
        }
        
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dlg)
        {
          Radio107562.this.showingTrackInfo = false;
        }
      }).create();
      
      break;
    case 3: 
      ProgressDialog dlg = new ProgressDialog(this);
      dialog = dlg;
      dlg.setMessage(getString(R.string.getting_track_info));
      dlg.setIndeterminate(true);
      // Cancelling the wait stops the lookup and removes the dialog, so the next showDialog(3)
      // builds a new one.
      dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface cancelled)
        {
          if (Radio107562.this.trackInfoTask != null)
          {
            Radio107562.this.trackInfoTask.cancel(true);
            Radio107562.this.trackInfoTask = null;
            Radio107562.this.trackInfoItem = null;
            Radio107562.this.removeDialog(3);
          }
        }
      });
      
      break;
    default: 
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  
  /**
   * For dialog 2 it fills each detail section from the trackInfo fields; for dialog 3 it starts
   * the lookup whose listener later replaces the wait with dialog 2.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Fields are filled only while showingTrackInfo is set and the view exists.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        
        TextView valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Artist, album, year, stream details and description each follow the same rule: a
        // non-empty value shows heading, divider and text, while a null or empty one hides all
        // three with View.GONE.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (valueView != null)
          {
            valueView.setText(trackInfoArtist);
            valueView.setVisibility(0);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (valueView != null) {
            valueView.setVisibility(8);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        
        valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (valueView != null)
          {
            valueView.setText(trackInfoAlbum);
            valueView.setVisibility(0);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (valueView != null) {
            valueView.setVisibility(8);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        
        valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (valueView != null)
          {
            valueView.setText(trackInfoYear);
            valueView.setVisibility(0);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (valueView != null) {
            valueView.setVisibility(8);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        
        valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (valueView != null)
          {
            valueView.setText(trackInfoShoutcast);
            valueView.setVisibility(0);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (valueView != null) {
            valueView.setVisibility(8);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        
        valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (valueView != null)
          {
            valueView.setText(trackInfoDescription);
            valueView.setVisibility(0);
            
            // The scroll restore is posted so it runs after the new text has been laid out;
            // scrolling earlier would be clamped to the old content height.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                public final void run()
                {
                  scrollView.scrollTo(0, Radio107562.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (valueView != null) {
            valueView.setVisibility(8);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Lookups branch by track type: streams query stream metadata, assets read from an asset
      // descriptor, and anything else reads the file at its URI.
      final AudioItem item = trackInfoItem;
      if (item != null)
      {
        final boolean streaming = item.getTrackType().isStream();
        if (streaming)
        {
          trackInfoItem = item;
          
          MetadataTask shoutcastMeta = new MetadataTask(new MetadataTask.MetadataListener()
          {
            public final void onMetadataLoaded(ShoutcastMetadata metadata)
            {
              // Each listener first removes the wait dialog and clears the pending item, then
              // fills the fields and shows dialog 2.
              Radio107562.this.removeDialog(3);
              Radio107562.this.trackInfoItem = null;
              // The empty metadata is compared by reference, so only that shared instance counts
              // as "no data".
              if ((metadata != null) && (metadata != ShoutcastMetadata.empty()))
              {
                String newLine = System.getProperty("line.separator");
                String songTitle = metadata.getSongTitle();
                // With a song title the dialog title becomes two lines, for example "Station", a
                // blank line, then "Song"; otherwise it is the item title alone.
                if (songTitle.length() > 0)
                {
                  Radio107562.this.trackInfoTitle = (item.getTitle() + newLine + newLine + metadata.getSongTitle());
                }
                else
                {
                  Radio107562.this.trackInfoTitle = item.getTitle();
                }
                // A non-zero status reads as online, zero as offline.
                String status = metadata.getStatus() != 0 ? Radio107562.this.getString(R.string.metadata_status_online) : Radio107562.this.getString(R.string.metadata_status_offline);
                String listeners = Radio107562.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()) });
                
                String listenerPeak = Radio107562.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.getPeakListeners()) });
                
                String maxListeners = Radio107562.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.getMaxListeners()) });
                
                String bitrate = Radio107562.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.getBitrate()) });
                
                // Status, listeners, peak, maximum and bitrate are joined one per line with the
                // platform line separator.
                StringBuilder shoutcastMetadata = new StringBuilder().append(status).append(newLine).append(listeners).append(newLine).append(listenerPeak).append(newLine).append(maxListeners).append(newLine).append(bitrate);
                
                Radio107562.this.trackInfoShoutcast = shoutcastMetadata.toString();
              }
              else
              {
                Radio107562.this.trackInfoTitle = item.getTitle();
                Radio107562.this.trackInfoShoutcast = "";
              }
              // Streams have no artist, album or year, so those sections are hidden by the empty
              // values.
              Radio107562.this.trackInfoArtist = "";
              Radio107562.this.trackInfoAlbum = "";
              Radio107562.this.trackInfoYear = "";
              Radio107562.this.trackInfoDescription = item.getDescription();
              Radio107562.this.trackInfoScrollY = 0;
              Radio107562.this.showingTrackInfo = true;
              
              Radio107562.this.trackInfoTask = null;
              Radio107562.this.showDialog(2);
            }
          });
          trackInfoTask = shoutcastMeta;
          shoutcastMeta.execute(new String[] { item.getUri() });
        }
        else
        {
          trackInfoItem = item;
          
          TrackInfoListener listener = new TrackInfoListener()
          {
            public final void onTrackInfoLoaded(TrackInfo trackInfo)
            {
              Radio107562.this.removeDialog(3);
              Radio107562.this.trackInfoItem = null;
              Radio107562.this.trackInfoTitle = item.getTitle();
              if (trackInfo != null)
              {
                Radio107562.this.trackInfoArtist = trackInfo.getArtist();
                Radio107562.this.trackInfoAlbum = trackInfo.getAlbum();
                Radio107562.this.trackInfoYear = trackInfo.getYear();
              }
              else
              {
                Radio107562.this.trackInfoArtist = "";
                Radio107562.this.trackInfoAlbum = "";
                Radio107562.this.trackInfoYear = "";
              }
              Radio107562.this.trackInfoShoutcast = "";
              Radio107562.this.trackInfoDescription = item.getDescription();
              Radio107562.this.trackInfoScrollY = 0;
              Radio107562.this.showingTrackInfo = true;
              
              Radio107562.this.trackInfoTask = null;
              Radio107562.this.showDialog(2);
            }
          };
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try
            {
              String assetFileName = item.getUri();
              // Asset URIs are relative to the playlist folder; with folder "f" and URI "t.mp3"
              // the asset opened is "f/t.mp3". An empty or missing folder leaves the URI as it is.
              String folder = (playlist != null) ? playlist.getFolder() : null;
              if ((folder != null) && (!"".equals(folder))) {
                assetFileName = folder + "/" + assetFileName;
              }
              AssetFileDescriptor assetFD = getAssets().openFd(assetFileName);
              assetTask.execute(new AssetFileDescriptor[] { assetFD });
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the details dialog still shows with just title and
              // description; the work is posted so it runs after this prepare call returns.
              e.printStackTrace();
              
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  public final void run()
                  {
                    Radio107562.this.removeDialog(3);
                    Radio107562.this.trackInfoItem = null;
                    Radio107562.this.trackInfoTask = null;
                    Radio107562.this.trackInfoTitle = item.getTitle();
                    Radio107562.this.trackInfoArtist = "";
                    Radio107562.this.trackInfoAlbum = "";
                    Radio107562.this.trackInfoYear = "";
                    Radio107562.this.trackInfoShoutcast = "";
                    Radio107562.this.trackInfoDescription = item.getDescription();
                    Radio107562.this.trackInfoScrollY = 0;
                    Radio107562.this.showingTrackInfo = true;
                    
                    Radio107562.this.showDialog(2);
                  }
                });
              }
            }
          }
          else
          {
            FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
            trackInfoTask = fileTask;
            fileTask.execute(new String[] { item.getUri() });
          }
        }
      }
      else
      {
        // With no pending item the wait dialog is removed on a later main-thread turn and an error
        // toast is shown.
        if (handler != null) {
          handler.post(new Runnable()
          {
            public final void run()
            {
              Radio107562.this.removeDialog(3);
              Toast.makeText(Radio107562.this, R.string.unable_to_get_track_info, 1).show();
            }
          });
        }
      }
    }
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * A missing TelephonyManager counts as telephony present; phone type 0 is
   * TelephonyManager.PHONE_TYPE_NONE.
   */
  private boolean hasTelephony()
  {
    TelephonyManager mgr = (TelephonyManager)getSystemService("phone");
    
    return (mgr == null) || (mgr.getPhoneType() != 0);
  }
  
  /**
   * Checks mounted external storage, a valid item, a non-stream track and, for ringtones,
   * telephony, then hands the item, folder and type to SetRingtoneService; each failed check shows
   * a toast instead.
   */
  private void setSystemSound(int index, int type)
  {
    String storageState = Environment.getExternalStorageState();
    if ("mounted".equals(storageState))
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null)
        {
          boolean isLive = item.getTrackType().isStream();
          if (isLive)
          {
            String soundTypeName = getSoundTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_live_stream, new Object[] { soundTypeName });
            Toast.makeText(this, errorMessage, 1).show();
          }
          else if ((!hasTelephony()) && (type == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            intent.putExtra("galnotro.brazil.radio.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else
    {
      String soundTypeName = getSoundTypeName(type);
      
      String errorMessage = getString(R.string.unable_to_set_no_external_storage, new Object[] { soundTypeName });
      Toast.makeText(this, errorMessage, 1).show();
    }
  }
  
  /**
   * Only types 1, 2 and 4 are named; any other value throws, and the callers in this class pass
   * only those three.
   */
  private String getSoundTypeName(int type)
  {
    String name = null;
    switch (type)
    {
    case 1: 
      name = getString(R.string.ringtone);
      break;
    case 2: 
      name = getString(R.string.notification_sound);
      break;
    case 4: 
      name = getString(R.string.alarm_sound);
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }
  
  /**
   * With a track in the service the text is "listening to" the now-playing text, plus the URI for
   * remote items; otherwise it comes from the playlist's current item; an empty result falls back
   * to the app name.
   */
  private Intent buildShareIntent()
  {
    String text = "";
    if ((audioService != null) && (audioService.hasTrack()))
    {
      String nowPlaying = audioService.getNowPlayingText();
      // The no_track placeholder is not shared as a title.
      if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
      {
        text = getString(R.string.listening_to, new Object[] { nowPlaying });
      }
      AudioItem nowPlayingItem = audioService.getCurrentItem();
      if (nowPlayingItem != null) {
        if (nowPlayingItem.isRemote())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + nowPlayingItem.getUri();
        }
      }
    }
    else
    {
      if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        AudioItem item = playlist.getCurrentItem();
        text = buildShareText(item);
      }
    }
    if (text.length() == 0)
    {
      String appName = ActionBarHelper.getAppName(this, themeColor);
      text = getString(R.string.listening_to, new Object[] { appName });
    }
    Intent shareIntent = new Intent("android.intent.action.SEND");
    shareIntent.setType("text/plain");
    shareIntent.putExtra("android.intent.extra.TEXT", text);
    return shareIntent;
  }
  
  /**
   * Builds the title with whichever of artist, album and year are present, comma separated in
   * parentheses; for example title "Song", artist "A" and year "1999" give "Song (A, 1999)".
   * Remote items get their URI appended.
   */
  private String buildShareText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      text = item.getTitle();
      if ((text != null) && (text.length() > 0))
      {
        String artist = item.getArtist();
        String album = item.getAlbum();
        String year = item.getYear();
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          text = text + " (";
          if (hasArtist)
          {
            text = text + artist;
            if (hasAlbum)
            {
              text = text + ", " + album;
              if (hasYear) {
                text = text + ", " + year;
              }
            }
            else if (hasYear)
            {
              text = text + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            text = text + album;
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          else if (hasYear)
          {
            text = text + year;
          }
          text = text + ")";
        }
        if (item.isRemote())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.getUri();
        }
      }
      else
      {
        // With no title the URI stands in, or an empty string when there is none.
        String filename = item.getUri();
        if ((filename != null) && (filename.length() > 0)) {
          text = item.getUri();
        } else {
          text = "";
        }
      }
    }
    // Text is wrapped in the "listening to" string; an empty result stays empty for the app-name
    // fallback.
    if (text.length() > 0) {
      text = getString(R.string.listening_to, new Object[] { text });
    }
    
    return text;
  }
  
  /**
   * Play, pause and stop go to the service as start intents; previous and next use the service
   * only while it plays this playlist, otherwise they just move the local cursor and redraw the
   * list.
   */
  public void onClick(View v)
  {
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.reset();
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        
        // Without a playlist the request asks for track 0.
        int currentTrack = 0;
        if (playlist != null)
        {
          currentTrack = playlist.getCurrentIndex();
        }
        intent.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX", currentTrack);
        intent.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
        
        startService(intent);
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      if (isServiceOnThisPlaylist())
      {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      else if (playlist != null)
      {
        // The local cursor moves without starting playback; the adapter redraw shows the new
        // current row.
        playlist.previous();
        BaseAdapter adapter = (BaseAdapter)getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isServiceOnThisPlaylist())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        BaseAdapter adapter = (BaseAdapter)getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (id == R.id.indicator_shuffle_box)
    {
      // The toggle follows getShuffleMode: the playlist's order, else the service's.
      if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat_box)
    {
      // Cycles to the repeat mode that follows the current one.
      Playlist.RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
      switch (mode)
      {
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
  
  /**
   * Shows the spinner on the refresh item if it exists, otherwise marks it pending for
   * onCreateOptionsMenu.
   */
  private void showProgress()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      startProgressPending = false;
    }
    else
    {
      startProgressPending = true;
    }
  }
  
  /**
   * Clears the spinner and any pending request, so a later menu build does not show it again.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    startProgressPending = false;
  }
  
  /**
   * Redraws title, time and buttons from the service, but only while it plays this playlist; the
   * title is written only when the title view reference was cleared.
   */
  private void updateNowPlaying()
  {
    if ((audioService != null) && (isServiceOnThisPlaylist()))
    {
      if (audioService.hasTrack())
      {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        // Starts the one-second updater afresh, which keeps itself going while playing.
        if ((audioService.isPlaying()) && (currentTimeView != null)) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  
  /**
   * Asks the manager to load the saved playlist file if it is no older than the given age; the
   * answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void requestPlaylistLoad(long maxPlaylistAgeMillis)
  {
    Intent intent = new Intent("galnotro.brazil.radio.Radio107562.PlaylistManager.action.LOAD", null, this, Radio107562_PlaylistManager.class);
    
    intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107562_playlist.json");
    
    intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
    
    startService(intent);
  }
  
  /**
   * The playlist to save is handed over through the manager's static field before the service is
   * started.
   */
  private void requestPlaylistSave()
  {
    Intent intent = new Intent("galnotro.brazil.radio.Radio107562.PlaylistManager.action.SAVE", null, this, Radio107562_PlaylistManager.class);
    
    intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107562_playlist.json");
    
    Radio107562_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Shows exactly one of play and pause: pause only while playing on this playlist, play in every
   * other case.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = (isPlaying) && (isServiceOnThisPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (showPause)
      {
        playButton.setVisibility(8);
      }
      else
      {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (showPause)
      {
        pauseButton.setVisibility(0);
      }
      else
      {
        pauseButton.setVisibility(8);
      }
    }
  }
  
  /**
   * Null or empty text shows nothing; 0 is Toast.LENGTH_SHORT.
   */
  private void showStatusToast(String text)
  {
    if ((text != null) && (text.length() > 0))
    {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", 0);
      }
      if (statusToast != null)
      {
        statusToast.setText(text);
        statusToast.show();
      }
    }
  }
  
  /**
   * Looks up the time view on first use and keeps it; with no such view in the layout the text is
   * dropped.
   */
  private void setTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * statusText is updated even when no title view exists, so the value is still saved and
   * restored.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }
  
  /**
   * Carries the service's current track and playback state over to targetPlaylist, then gives that
   * playlist to the service and resets it. If the service holds a different playlist that is
   * neither identical nor the same playlist, nothing changes.
   */
  private void syncPlaylist(Playlist targetPlaylist)
  {
    if ((audioService != null) && (targetPlaylist != null))
    {
      Playlist activePlaylist = audioService.getPlaylist();
      if (activePlaylist != null)
      {
        Playlist.checkState();
        if (!activePlaylist.isIdentical(playlist))
        {
          if (!activePlaylist.isSamePlaylist(targetPlaylist)) {
            return;
          }
          // The service's own index is trusted only if its item matches what the service plays;
          // otherwise the item is found in the target, first by item, then by URI. For example, a
          // track at 5 in the old list and 7 in the new one ends with the target's index set to 7.
          int newTrack = activePlaylist.getCurrentIndex();
          if ((newTrack == -1) || (!AudioItem.areSame(activePlaylist.getItem(newTrack), audioService.getCurrentItem())))
          {
            AudioItem activeItem = audioService.getCurrentItem();
            if (activeItem != null)
            {
              newTrack = targetPlaylist.indexOf(activeItem);
              if (newTrack == -1) {
                newTrack = targetPlaylist.indexOfUri(activeItem.getUri());
              }
            }
            else
            {
              newTrack = -1;
            }
          }
          // An index of -1 or one outside the target leaves its current index untouched.
          if (targetPlaylist.isValidIndex(newTrack)) {
            targetPlaylist.setCurrentIndex(newTrack);
          }
        }
        targetPlaylist.setPlaybackState(audioService.getState());
      }
      audioService.setPlaylist(targetPlaylist);
      audioService.reset();
    }
  }
  
  /**
   * True only with a bound cache service, a non-empty URL and an existing file at the path the
   * cache reports.
   */
  private boolean isCachedFileAvailable(String url)
  {
    return (audioCacheService != null) && (url != null) && (url.length() > 0) && (new File(audioCacheService.getPath(url)).exists());
  }
  
  /**
   * Stops the blinker and forces the time visible, so it never stays hidden if the blink ends on
   * an off tick.
   */
  private void stopBlinking()
  {
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(0);
    }
  }
  
  /**
   * Finds the seek bar if needed, zeroes it and shows "0:00".
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }
  
  private void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }
  
  /**
   * Background pass that aligns cache entries with playback: it clears cached flags, queues
   * downloads and marks the current item playing, streaming or paused.
   */
  final class CacheStatusTask
    extends AsyncTask
  {
    Radio107562 activity;
    
    CacheStatusTask() {}
    
    /**
     * Walks the playlist until done or cancelled and reports whether any cache entry changed; only
     * then does onPostExecute redraw the list.
     */
    protected final Object doInBackground(Object[] params)
    {
      boolean stateChanged = false;
      if ((activity.playlist != null) && (activity.audioCacheService != null))
      {
        boolean cacheEnabled = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (isActive) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            // When the service plays another playlist, the empty item makes every isSameTrack
            // false, so no entry here is marked current.
            currentItem = AudioItem.empty();
          }
          int playlistItems = activity.playlist.size();
          for (int i = 0; (i < playlistItems) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.getUri();
              boolean isSameTrack = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(url))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // Downloaded entries lose their cached flag unless the keep-cached setting
                // holds and the file really exists.
                if ((cacheItem.isCached()) && (!((cacheEnabled) && (activity.isCachedFileAvailable(url)))))
                {
                  activity.audioCacheService.setCached(url, false);
                  stateChanged = true;
                }
                CacheItem.CacheState cacheState = cacheItem.getState();
                // With auto-download on, queued entries start downloading, but only downloadable
                // non-stream tracks.
                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isDownloadable()) && (!audioItem.getTrackType().isStream())) {
                    activity.audioCacheService.download(audioItem.getUri(), false, false);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isActive) || (!isSameTrack)))
                {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  stateChanged = true;
                }
              }
              // The current track's entry mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if ((isActive) && (isSameTrack)) {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    stateChanged = true;
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    stateChanged = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  stateChanged = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the cached flags are checked.
          int playlistItems = activity.playlist.size();
          for (int i = 0; (i < playlistItems) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.getUri();
              if ((activity.audioCacheService.hasItem(url)) && (activity.audioCacheService.getItem(url).isCached()) && (!((cacheEnabled) && (activity.isCachedFileAvailable(url)))))
              {
                activity.audioCacheService.setCached(url, false);
                stateChanged = true;
              }
            }
          }
        }
      }
      // The Boolean result feeds onPostExecute.
      return new Boolean(stateChanged);
    }
    
    protected final void onPostExecute(Object result)
    {
      boolean needsUpdate = ((Boolean)result).booleanValue();
      if ((!isCancelled()) && (needsUpdate))
      {
        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    protected final void onCancelled() {}
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    Radio107562 activity;
    
    public AudioCacheServiceReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  
  /**
   * Applies AudioService broadcasts to the controls, ignoring all of them while the service plays
   * another playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (Radio107562.this.isServiceOnThisPlaylist())
      {
        if ("galnotro.brazil.radio.broadcast.STATE_CHANGED".equals(action))
        {
          String stateStr = intent.getStringExtra("galnotro.brazil.radio.extra.STATE");
          
          intent.getIntExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 0);
          
          // The state extra must be the name of a PlaybackState constant; Enum.valueOf throws on
          // null or any other string.
          switch (AudioService.PlaybackState.valueOf(stateStr))
          {
          // While preparing, the pause button shows and the time is cleared ahead of the first
          // position update.
          case Preparing: 
            if (Radio107562.this.audioService != null) {
              Radio107562.this.setTrackTitle(Radio107562.this.audioService.getNowPlayingText());
            }
            Radio107562.this.updatePlayPauseButtons(true);
            Radio107562.this.stopBlinking();
            if (Radio107562.this.seekBar != null) {
              Radio107562.this.seekBar.setProgress(0);
            }
            Radio107562.this.setTimeText("0:00");
            
            break;
          case Stopped: 
            Radio107562.this.resetProgress();
            
            Radio107562.this.updatePlayPauseButtons(false);
            Radio107562.this.stopBlinking();
            // A stop clears the title unless it already shows the no_track text.
            if ((Radio107562.this.statusText != null) && 
              (!Radio107562.this.statusText.equals(Radio107562.this.getString(R.string.no_track))))
            {
              Radio107562.this.setTrackTitle("");
            }
            break;
          case Playing: 
            Radio107562.this.updateNowPlaying();
            Radio107562.this.updatePlayPauseButtons(true);
            Radio107562.this.stopBlinking();
            break;
          case Paused: 
            Radio107562.this.updatePlayPauseButtons(false);
            Radio107562.this.startBlinking();
            break;
          default: 
            break;
          }
          // Every state change redraws the list so row indicators follow the service.
          BaseAdapter adapter = (BaseAdapter)Radio107562.this.getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("galnotro.brazil.radio.broadcast.POSITION_CHANGED".equals(action))
        {
          if (Radio107562.this.seekBar != null)
          {
            // A missing position extra reads as 0.
            int position = intent.getIntExtra("galnotro.brazil.radio.extra.SEEK_POSITION", 0);
            
            Radio107562.this.seekBar.setProgress(position);
            Radio107562.this.setTimeText(TimeFormatter.format(position));
          }
          else
          {
            int position = intent.getIntExtra("galnotro.brazil.radio.extra.SEEK_POSITION", 0);
            
            Radio107562.this.setTimeText(TimeFormatter.format(position));
          }
        }
        else if ("galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String text = intent.getStringExtra("galnotro.brazil.radio.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track text; while the service is stopped, incoming text is
          // blanked unless the title currently shows no_track.
          if ((text == null) || (text.length() == 0))
          {
            text = Radio107562.this.getString(R.string.no_track);
          }
          else if ((Radio107562.this.audioService != null) && (Radio107562.this.audioService.getState() == AudioService.PlaybackState.Stopped))
          {
            if ((Radio107562.this.statusText != null) && 
              (!Radio107562.this.statusText.equals(Radio107562.this.getString(R.string.no_track))))
            {
              text = "";
            }
          }
          Radio107562.this.setTrackTitle(text);
        }
        else if ("galnotro.brazil.radio.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("galnotro.brazil.radio.extra.ERROR_MESSAGE");
          // Error messages take the title slot; a broadcast with no message changes nothing.
          if (errorMessage != null) {
            Radio107562.this.setTrackTitle(errorMessage);
          }
        }
      }
    }
  }
  
  /**
   * Applies the manager's results: a loaded or expanded playlist replaces the current one, a
   * failed load triggers an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean pushToService = true;
      if ("galnotro.brazil.radio.Radio107562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The new list is pushed to the service only if the service exists and either holds no
        // playlist or holds the same playlist as the current one.
        if ((Radio107562.this.audioService == null) || ((Radio107562.this.audioService.getPlaylist() != null) && (!Radio107562.this.audioService.getPlaylist().isSamePlaylist(Radio107562.this.playlist)))) {
          pushToService = false;
        }
        // Loaded playlists keep the repeat and shuffle modes of the list they replace, if any.
        Playlist.RepeatMode repeatMode = (Radio107562.this.playlist != null) ? Radio107562.this.playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
        Playlist.PlaylistOrder shuffleMode = Radio107562.this.getShuffleMode();
        
        // The loaded list is read from the manager's static field; a null value leaves the current
        // playlist as it is.
        Playlist newPlaylist = Radio107562_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          Radio107562.this.playlist = newPlaylist;
          Radio107562.this.playlist.setRepeatMode(repeatMode);
          Radio107562.this.playlist.setOrder(shuffleMode);
          
          Radio107562.this.syncPlaylist(Radio107562.this.playlist);
          Radio107562.this.refreshList(Radio107562.this.getListView());
          // A loaded list is saved again at once; the expanded case relies on the save requested
          // with the expansion.
          Radio107562.this.requestPlaylistSave();
          if (pushToService)
          {
            Radio107562.this.audioService.setPlaylist(Radio107562.this.playlist);
            Radio107562.this.audioService.reset();
          }
          Radio107562.this.updateNowPlaying();
          if ((Radio107562.this.audioService != null) && (Radio107562.this.isServiceOnThisPlaylist()) && (Radio107562.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Radio107562.this.startBlinking();
          }
        }
      }
      else if ("galnotro.brazil.radio.Radio107562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio107562.this.expandPlaylist();
      }
      else if ("galnotro.brazil.radio.Radio107562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio107562.this.audioService == null) || ((Radio107562.this.audioService.getPlaylist() != null) && (!Radio107562.this.audioService.getPlaylist().isSamePlaylist(Radio107562.this.playlist)))) {
          pushToService = false;
        }
        Playlist.RepeatMode repeatMode = (Radio107562.this.playlist != null) ? Radio107562.this.playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
        Playlist.PlaylistOrder shuffleMode = Radio107562.this.getShuffleMode();
        
        Playlist newPlaylist = Radio107562_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          Radio107562.this.playlist = newPlaylist;
          Radio107562.this.playlist.setRepeatMode(repeatMode);
          Radio107562.this.playlist.setOrder(shuffleMode);
          
          Radio107562.this.syncPlaylist(Radio107562.this.playlist);
          Radio107562.this.refreshList(Radio107562.this.getListView());
          if (pushToService)
          {
            Radio107562.this.audioService.setPlaylist(Radio107562.this.playlist);
            Radio107562.this.audioService.reset();
          }
        }
        // The spinner is cleared even when no expanded playlist is available.
        Radio107562.this.hideRefreshProgress();
      }
      else if ("galnotro.brazil.radio.Radio107562.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusStr = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS");
        if (statusStr != null)
        {
          // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has an
          // effect.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status)
          {
          case ERROR_EXPANDING: 
            Radio107562.this.hideRefreshProgress();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  /**
   * Registered in onStart for the ringtone service's success and error actions and unregistered in
   * onStop.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
      // Ringtone results only get matched; nothing is shown for them.
      String action = intent.getAction();
      if (!"galnotro.brazil.radio.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "galnotro.brazil.radio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
