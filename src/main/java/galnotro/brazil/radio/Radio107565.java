/*
 * Shows a radio playlist as a list screen with play, pause and stop controls, and drives a bound
 * AudioService through direct calls and start-service intents. The playlist comes from one of two
 * paths: it is built from resource arrays, or it is loaded, expanded and saved by
 * Radio107565_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * The playlist field is shared with the service: several paths hand it over with setPlaylist
 * followed by reset. onStart binds the service and registers three receivers, and onStop undoes
 * each of these steps, so every stop and start pair rebinds cleanly. Context-menu actions fetch
 * track info for a dialog, set sounds through SetRingtoneService, share text, and manage cache
 * entries.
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
import android.widget.ListAdapter;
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

public class Radio107565 extends SherlockListActivity implements View.OnClickListener {
	private static boolean sFirstRun = true;
	private static ActionBarHelper.ThemeBuilder helper = new ActionBarHelper.ThemeBuilder();
	/**
	 * -1 marks the color as not yet looked up; onCreate fills it in once and onStart reapplies the
	 * stored value.
	 */
	int themeColor = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private Toast toast = null;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	/**
	 * serviceBinding is set whenever bindService is called and is cleared only in onStop. Together
	 * with serviceBound it keeps onStart from binding twice and tells onStop whether unbindService
	 * is due.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * When true, the next service connection or setupList call plays track 0 and then clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAvailable = false;
	private boolean playlistExpandable;
	/**
	 * Set when showProgress runs before the refresh menu item exists; onCreateOptionsMenu replays
	 * the spinner, and the flag survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for playlists
	 * that the manager expands.
	 */
	private boolean needRefreshAction;
	private boolean retainingConfig;
	private boolean blinkVisible = false;
	private MenuItem refreshMenuItem;
	private PlaylistLoader playlistLoader;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheTask;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private String statusText;
	/**
	 * Added to list positions to turn them into playlist indices in the click and context-menu
	 * handlers.
	 */
	private int listOffset;
	/**
	 * Saved list scroll state; onSaveInstanceState and onRestoreInstanceState set it, and onResume
	 * applies it once and then clears it.
	 */
	private Parcelable listState;
	private final Handler handler = new Handler();

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The binder is cast to ServiceBinder, so the bound service must return that binder
			// type.
			audioService = (AudioService) ((ServiceBinder) binder).getService();
			serviceBound = true;
			syncPlaybackState();
			// A paused service that is playing this playlist starts the blinker at once, so the
			// time flashes without waiting for a state broadcast.
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// Reconciles the two playlists. An empty service gets this playlist. A service
			// playlist from the same source replaces the local one, so the screen and the service
			// share a single instance and current index, and the adapter is pointed at it. Any
			// other service playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.reset();
					audioService.setAutoPlay(false);
				} else if (playlist.matchesSource(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.reset();
					audioService.setAutoPlay(false);
					ListAdapter listAdapter = getListAdapter();
					if (listAdapter != null) {
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) listAdapter;
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The cache service uses its own binder, cast the same way. On connect it switches to
			// this screen's cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			cacheBound = true;
			cacheService.switchCacheFile("Radio107565_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Each run flips blinkVisible and applies the opposite visibility to the time view. Starting
	 * the blinker on Paused makes the current time flash, and stopping it is followed by forcing
	 * the view visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public final void run() {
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
	 * These fields hold the contents of the track-info dialog. They are written by the fetch
	 * listeners, read by onPrepareDialog, and carried across recreation in the saved state.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Non-null while a track-info fetch is pending; it is saved as GettingTrackInfo, and onCreate
	 * uses its presence to choose a max age of 0 when loading.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 equals View.NO_ID, so the inflated controls keep the id from their own layout
			// rather than taking a new one.
			viewStub.setInflatedId(-1);
			View layout = viewStub.inflate();
			// With no inflated layout, the stub is hidden and the later button lookups may return
			// null; each use of a button below checks for null.
			if (layout == null) {
				viewStub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) layout
						.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						// A parse failure is swallowed, and the title keeps the color from its
						// layout.
						int textColor = ColorParser.parseColor("#bebebe");
						textView.setTextColor(textColor);
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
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
		// The theme color is looked up only once, and onStart reapplies it from this field.
		if (themeColor == -1) {
			themeColor = ActionBarHelper.getThemeColor(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The action bar title comes from the shared static ThemeBuilder with the key "list";
			// applyTheme then colors the bar with the cached themeColor.
			String titleString = helper.build(this, "list");
			ActionBarHelper.applyOptions(actionBar, false, titleString);
			ActionBarHelper.applyTheme(this, actionBar, themeColor);
		}

		ListView itemList = getListView();
		// Registering the list makes long presses call onCreateContextMenu with an
		// AdapterContextMenuInfo, which onCreateContextMenu casts without checking.
		registerForContextMenu(itemList);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.radio107565_background_image);
		}
		View background_overlay = findViewById(R.id.background_frosting);
		if (background_overlay != null) {
			// Semi-transparent dark grey over the background image
			background_overlay.setBackgroundColor(0x7f333333);
		}

		// maxAge stays 0 when the dialog was showing or a fetch was pending; otherwise an
		// expandable playlist is loaded with 86400000, the same value onRestart passes.
		long maxAge = 0;
		boolean getTrackInfo = false;
		// Restores the dialog fields, the status line and the progress and refresh flags. The list
		// scroll state is restored separately in onRestoreInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			getTrackInfo = trackInfoItem != null;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		autoPlayPending = false;
		// If the manager is idle, an expandable playlist is requested through loadPlaylist and
		// arrives later by broadcast, while a fixed one is built from the resource arrays and
		// shown at once. If the manager is busy, nothing is requested; the list fills when its
		// broadcast arrives.
		if (!Radio107565_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio107565_track_types, R.array.Radio107565_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				if (!showingTrackInfo && !getTrackInfo) {
					maxAge = 86400000;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The builder takes files, titles, descriptions and types from four parallel
				// arrays. It keeps the current shuffle order, turns repeat off, and uses this
				// class's name as owner.
				playlist = builder.setFolder("Radio107565/radio_playlist_481062_522223_107565")
					.addTracks(this, R.array.Radio107565_track_files, R.array.Radio107565_track_titles,
							R.array.Radio107565_track_descriptions, R.array.Radio107565_track_types)
					.setSource(Playlist.PlaylistSource.AUTOMATIC)
					.setOrder(getShuffleMode())
					.setRepeatMode(Playlist.RepeatMode.OFF)
					.setOwner(Radio107565.this.getClass().getName())
					.build();
				setupList(itemList);
			}
		} else {
			// The expandable flags are recomputed only on a fresh start; on recreation, the values
			// restored from the saved state are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio107565_track_types, R.array.Radio107565_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio107565_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.activityCreated(this);

		ActivityHelper.setUp(this);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// The rotation at creation is recorded in lastRotation; a null display leaves it at
			// -1.
			lastRotation = display.getRotation();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.activityStarted(this);

		ActionBarHelper.applyTheme(getSupportActionBar(), themeColor);

		// The play mode is read from preferences on every start, so changes made on other screens
		// apply.
		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action and PLAYER_TYPE extra are passed at bind time; onServiceConnected
			// receives the service object when the binding completes.
			Intent intent = new Intent(
					"galnotro.brazil.radio.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so every onStart registers one fresh instance.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"galnotro.brazil.radio.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("galnotro.brazil.radio.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("galnotro.brazil.radio.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("galnotro.brazil.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"galnotro.brazil.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("galnotro.brazil.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"galnotro.brazil.radio.Radio107565.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("galnotro.brazil.radio.Radio107565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("galnotro.brazil.radio.Radio107565.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("galnotro.brazil.radio.Radio107565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("galnotro.brazil.radio.Radio107565.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refreshes the title, time and buttons if the service is already connected; on a first
		// bind this does nothing until onServiceConnected calls it again.
		syncPlaybackState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For manager playlists, the status written by the manager picks the next step: EXPANDED
		// starts a new expansion, and SAVED reloads the saved file with the one-day max age. Any
		// other status leaves the playlist as it is.
		if (playlistExpandable) {
			ActivityTracker.activityRestarted();
			PlaylistStatus status = Radio107565_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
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
		// The scroll position and playlist state go to preferences on every pause, so setupList
		// can return the list to the same row later.
		savePlaylistPosition();
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding, which
		// would race with this save.
		if (playlistExpandable && !Radio107565_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			// A running cache sync is cancelled; its loops check isCancelled on each item and stop
			// early.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// The progress updater and the blinker stop with the screen; onStart's rebind starts them
		// again.
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrentView != null) {
			// Removing the callbacks stops the self-rescheduling progress updater, and the time
			// view is forced visible in case the blinker left it hidden.
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		// The cached title and seek bar views are dropped, so the next setTrackTitle looks the
		// title view up again, and syncPlaybackState, which sets the title only while the cached
		// view is null, refreshes it.
		trackTitleView = null;
		seekBar = null;
		hideProgress();
		ActivityTracker.activityStopped(this);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.activityDestroyed(this);
		super.onDestroy();
		// A pending track-info task is cancelled so its listener does not run after the screen is
		// gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// Both drawables are cleared and the field is nulled, releasing the background image with
		// the activity.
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ListView listView = getListView();
		// The list state is kept in the field as well, so onResume can restore it when the
		// activity survives without being recreated.
		listState = listView.onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// The pending item is written only while a fetch is pending; the restore code treats its
		// absence as no fetch in progress.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The dialog scroll offset is captured only while the dialog is showing; the
				// description branch of onPrepareDialog scrolls back to it.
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
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}

	private void expandPlaylist() {
		// Builds an empty playlist that carries only the folder, order, repeat mode and owner, and
		// hands it to the manager through a static setter. The EXPAND intent carries the four
		// resource array ids, the JSON file name and a save-after flag, and the result comes back
		// as PLAYLIST_EXPANDED.
		Intent intent = new Intent(
				"galnotro.brazil.radio.Radio107565.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio107565_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		Playlist expandedPlaylist = builder.setFolder(
						"Radio107565/radio_playlist_481062_522223_107565")
				.setSource(Playlist.PlaylistSource.AUTOMATIC)
				.setOrder(getShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (expandedPlaylist != null) {
			Radio107565_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra(
					"galnotro.brazil.radio.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio107565_track_files);
			intent.putExtra(
					"galnotro.brazil.radio.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio107565_track_titles);
			intent.putExtra(
					"galnotro.brazil.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio107565_track_descriptions);
			intent.putExtra(
					"galnotro.brazil.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio107565_track_types);
			intent.putExtra(
					"galnotro.brazil.radio.PlaylistManager.extra.FILENAME",
					"Radio107565_playlist.json");
			intent.putExtra(
					"galnotro.brazil.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			setupList(getListView());
		}
	}

	private void setupList(ListView listView) {
		if (listView != null) {
			ListAdapter listAdapter = getListAdapter();
			// The adapter is created once with the row layout; later calls only swap its playlist,
			// which keeps the list view bound to the same adapter.
			if (listAdapter == null) {
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
						playlist, R.layout.audio_list_row_radio107565);
				setListAdapter(playlistAdapter);
			} else {
				listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) listAdapter;
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Reapplies the row index and pixel offset stored by savePlaylistPosition. For
				// example, index 12 with top -30 shows row 12 scrolled 30 pixels above the list
				// edge; with no saved values, both default to 0 and the list starts at the top.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				ListView listView2 = getListView();
				listView2.setSelectionFromTop(index, top);
			}
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean matchingPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// Auto play starts track 0 when the service is stopped, or when it is paused on a
				// different playlist. A paused service on this same playlist is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The position is used as both the playlist index and the adapter position, so the two
			// must line up; getListAdapter must already be set, or getItem throws.
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(
				position);
		if (audioItem != null && audioService != null) {
			// The service takes this playlist and is reset before the play intent is sent; the
			// TRACK_INDEX extra tells it which item to start.
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX",
					position);
			startService(intent);
			// Clearing the cached title view makes the following syncPlaybackState look the view
			// up again and rewrite the title for the new track.
			trackTitleView = null;
			// If the service is not bound yet, the play intent is also used to bind it, and the UI
			// is refreshed later in onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackState();
			}
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// listOffset is added to the row position to get the playlist index, and only non-negative
		// results are played.
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode is applied to both the service and the local playlist, because the two may hold
		// different instances. It is then stored as REPEAT_MODE in the shared AudioActivity
		// preferences, and an empty or null message shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences(
				"galnotro.brazil.radio.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
		// The order goes to the local playlist and to the service's own playlist, which can be a
		// different object, and is stored as PLAYLIST_MODE in the same preferences file.
		if (playlist != null) {
			playlist.setOrder(order);
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setOrder(order);
		}
		SharedPreferences prefs = getSharedPreferences(
				"galnotro.brazil.radio.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The playlist's order, else the service's, else SEQUENTIAL.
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

	private void savePlaylistPosition() {
		// Records the first visible row and how far its top edge sits from the list top; with no
		// child views, the offset is 0.
		int viewIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = view == null ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", viewIndex);
				editor.putInt("listTop", top);
				// The player state name and current index are saved only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action provider is used only when shareAvailable is set; otherwise the share
		// item is removed from the inflated menu.
		if (shareAvailable) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) item
						.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName(
							"share_history.xml");
					actionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept in a field so showProgress and hideProgress can swap its action
		// view. A spinner requested before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgress();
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
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The scroll position is saved before expanding, so setupList returns to the same rows
			// when the expanded playlist arrives.
			savePlaylistPosition();
			expandPlaylist();
			handled = true;
			break;
		}
		case R.id.share: {
			startActivity(buildShareIntent());
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		}
		}
		// Items this switch leaves unhandled go to ActionBarHelper first and then to the
		// superclass.
		if (!handled) {
			if (ActionBarHelper.handleOptionsItem(this, item)) {
				handled = true;
			} else if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		return handled;
	}

	private boolean isPlayingPlaylist() {
		// True only when the service is bound, a local playlist exists, and isSamePlaylist matches
		// it to the service's playlist. Most UI updates from the service depend on this check.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The group id chooses the action and the item id carries the raw row position;
		// onContextItemSelected adds listOffset back to it.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		if (playlist != null) {
			// Rows without a valid playlist index get no menu. The track-info entry appears only
			// when the item exists, and the ringtone entry also requires a phone radio.
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.getTitle());
					menu.add(
							6,
							info.position,
							0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(
							1,
							info.position,
							0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(
							2,
							info.position,
							0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(
							3,
							info.position,
							0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(
							4,
							info.position,
							0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int listIndex;
		Intent intent;
		boolean handled = false;
		// An item id of -1 means no row position, so the item is passed to the superclass.
		if (item.getItemId() != -1) {
			listIndex = item.getItemId() + listOffset;
			switch (item.getGroupId()) {
			case 1: {
				if (ringtoneEnabled) {
					setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			}
			case 2: {
				if (notificationEnabled) {
					setRingtone(listIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			}
			case 3: {
				if (alarmEnabled) {
					setRingtone(listIndex,
							RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			}
			case 4: {
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							String description = describeItem(audioItem);
							if (description.length() == 0) {
								description = getString(
										R.string.listening_to,
										ActionBarHelper.getAppName(this,
												themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							intent = null;
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						intent = null;
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}

				}
				handled = true;
				break;
			}
			case 6: {
				// Group 6 stores the item and shows dialog 3; onPrepareDialog for dialog 3 starts
				// the actual fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						audioItem.getTrackType().isStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					// Downloads apply only to downloadable non-stream items. The bound cache
					// service is called directly; without one, a DOWNLOAD intent carries the URI
					// and the same auto-play flag.
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getTrackType().isStream()) {
						if (cacheService != null) {
							cacheService.download(
									audioItem.getUri(), false, true);
						} else {
							intent = new Intent(
									"galnotro.brazil.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"galnotro.brazil.radio.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra(
									"galnotro.brazil.radio.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
			// Same as group 11, except auto play is false.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.getTrackType().isStream()) {
						if (cacheService != null) {
							cacheService
									.download(audioItem.getUri(), false, false);
						} else {
							intent = new Intent(
									"galnotro.brazil.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"galnotro.brazil.radio.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra(
									"galnotro.brazil.radio.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
			case 13: {
				if (playlist != null) {
					// Cancelling a download needs the bound cache service; without one, nothing
					// happens.
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							cacheService
									.cancelDownload(audioItem.getUri());
						}
					}
				}
				handled = true;
				break;
			}
			case 14: {
				playTrack(listIndex);
				handled = true;
				break;
			}
			case 15: {
				playTrack(listIndex);
				handled = true;
				break;
			}
			case 16: {
				boolean playing = false;
				// Pause is sent only when the service is playing this playlist and the row is its
				// current index; any other row is ignored but still reported as handled.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listIndex)) {
						playing = true;
					}
					if (playing) {
						audioService.reset();
						audioService.setAutoPlay(false);
						intent = new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			}
			case 17: {
				boolean stopping = false;
				// Stop follows the same rule as pause: only the current row of the playlist the
				// service is playing is stopped.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listIndex)) {
						stopping = true;
					}
					if (stopping) {
						audioService.reset();
						audioService.setAutoPlay(false);
						intent = new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			}
			case 18: {
				boolean needUpdate = false;
				// For the current row, the service also clears its current item. In both branches,
				// the cache priority of the row's URI drops to 0, and the list is redrawn only
				// when something changed.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listIndex)) {
						needUpdate = true;
						audioService.reset();
						audioService.setAutoPlay(false);
						audioService.clearCurrent();
						if (cacheService != null) {
							cacheService.setPriority(
									playlist.getUri(listIndex), 0);
						}
					} else if (cacheService != null) {
						needUpdate = true;
						cacheService
								.setPriority(playlist.getUri(listIndex), 0);
					}
				}
				if (needUpdate) {
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						// The cache entry is deleted directly when the service is bound; otherwise
						// a DELETE intent carries the URI.
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.getUri());
						} else {
							intent = new Intent(
									"galnotro.brazil.radio.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"galnotro.brazil.radio.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
			default: {
				handled = super.onContextItemSelected(item);
				break;
			}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory = null;
		switch (id) {
		// Dialog 0 comes from DialogFactory, dialog 2 shows track info, and dialog 3 is the
		// spinner shown while info is fetched.
		case 0: {
			dialog = DialogFactory.create(this);
			break;
		}
		case 2: {
			factory = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = factory.inflate(R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialog, int whichButton) {
									// Closing the dialog clears showingTrackInfo, so a later
									// recreation does not reopen it.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
			break;
		}
		case 3: {
			final ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			pDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancelling the spinner cancels the task and clears the pending item.
							// removeDialog makes the next showDialog(3) build a new dialog.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// Each section's heading, divider and text are shown together when its value is
			// non-empty and hidden together otherwise; only the title always shows, with a
			// fallback string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistLabel = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastLabel = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionLabel = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling now would clamp against a view that has not been
							// measured.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

			}
			break;
		}
		case 3: {
			// The item is captured in a final local so the listeners still have it after
			// trackInfoItem is cleared.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Streams fetch Shoutcast metadata; other items read tags from an asset or a file.
				// Every path ends by removing dialog 3, filling the fields and showing dialog 2.
				if (item.getTrackType().isStream()) {
					trackInfoItem = item;
					MetadataTask.MetadataListener metadataListener = new MetadataTask.MetadataListener() {
						@Override
						public final void onMetadataLoaded(ShoutcastMetadata metadata) {
							removeDialog(3);
							trackInfoItem = null;
							// The empty metadata is compared by reference to
							// ShoutcastMetadata.empty(); an empty result shows only the item's
							// title and description.
							if (metadata != null && metadata != ShoutcastMetadata.empty()) {
								String lineSeparator = System.getProperty("line.separator");
								if (metadata.getSongTitle().length() > 0) {
									// A non-empty song title is added under the station title
									// after a blank line.
									trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
								} else {
									trackInfoTitle = item.getTitle();
								}
								int status = metadata.getStatus();
								// A status other than 0 selects the online text.
								String online = status != 0
										? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline);
								String current = getString(R.string.metadata_current_listeners,
										metadata.getCurrentListeners(), metadata.getUniqueListeners());
								String peak = getString(R.string.metadata_peak_listeners,
										metadata.getPeakListeners());
								String max = getString(R.string.metadata_max_listeners,
										metadata.getMaxListeners());
								String bitrate = getString(R.string.metadata_bitrate, metadata.getBitrate());
								// The nine format slots interleave five values with four line
								// separators, so the Shoutcast section shows status, current
								// listeners, peak, max and bitrate on separate lines.
								trackInfoShoutcast = String.format("%s%s%s%s%s%s%s%s%s", 
										online, lineSeparator, current, lineSeparator,
										peak, lineSeparator, 
										max, lineSeparator, 
										bitrate);
							} else {
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}
					};
					MetadataTask metadataTask = new MetadataTask(metadataListener);
					trackInfoTask = metadataTask;
					metadataTask.execute(item.getUri());
				} else {
					trackInfoItem = item;
					TrackInfoListener trackInfoListener = new TrackInfoListener() {
						@Override
						public final void onTrackInfoLoaded(TrackInfo trackInfo) {
							removeDialog(3);
							trackInfoItem = null;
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
							showDialog(2);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetInfoTask;
						try {
							String subPath = item.getUri();							
							String audioFolder = (playlist != null) ? playlist.getFolder() : null;
							// The asset path joins the playlist folder and the item URI with a
							// slash; for example, folder "a" and URI "b.mp3" give "a/b.mp3". A
							// null or empty folder leaves the URI alone.
							String assetPath = audioFolder == null || "".equals(audioFolder) ? subPath : audioFolder + "/" + subPath;
							assetInfoTask.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								// On failure, the fallback is posted so it runs after this
								// onPrepareDialog returns; it removes the spinner and shows dialog
								// 2 with only the title and description.
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoItem = null;
										trackInfoTask = null;
										trackInfoTitle = item.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(trackInfoListener);								
						trackInfoTask = fileTrackInfoTask;
						fileTrackInfoTask.execute(item.getUri());
					}
				}
			} else if (handler != null) {
				// With no pending item, the spinner is removed in a posted runnable and a toast
				// reports the failure.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Radio107565.this, 
								R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// no phone.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	private void setRingtone(int listIndex, int type) {
		// External storage must be mounted and the item must be a non-stream track. A ringtone
		// also needs a phone, while notification and alarm sounds do not. SetRingtoneService
		// receives the item, the folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(listIndex)) {
					audioItem = playlist.getItem(listIndex);
				}
				if (audioItem != null) {
					boolean isStream = audioItem.getTrackType().isStream();
					if (!isStream) {
						boolean phoneAvailable = hasTelephony();
						if (phoneAvailable || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("galnotro.brazil.radio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);					
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int type) {
		// Only the three RingtoneManager types have a name; any other value throws
		// IllegalArgumentException.
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			typeName = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			typeName = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			typeName = getString(R.string.alarm_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return typeName;
	}

	private Intent buildShareIntent() {
		Intent intent = null;
		String description = "";
		// While the service has a track, the share text is the listening_to line for the
		// now-playing text, with the URI appended for remote items. Otherwise the playlist's
		// current item is described, and if nothing yields text, the app name is used.
		if (audioService != null && audioService.hasTrack()) {
			String track;
			track = audioService.getNowPlayingText();
			// The no_track placeholder is not shared as a track name.
			if (track != null && track.length() > 0
					&& !track.equals(getString(R.string.no_track))) {
				description = getString(R.string.listening_to,
						track);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.getUri();
				}
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				description = describeItem(audioItem);
			}
		}
		if (description.length() == 0) {
			description = getString(R.string.listening_to,
					ActionBarHelper.getAppName(this, themeColor));
		}
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, description);
		return intent;
	}

	private String describeItem(AudioItem audioItem) {
		// Builds a title plus the non-empty fields out of album, artist and year in parentheses.
		// For example, title "Song" with artist "X" and year "2001" gives "Song (X, 2001)", and a
		// remote item then adds " " and its URI. An item with no title falls back to its URI.
		String description = "";
		if (audioItem != null) {
			description = audioItem.getTitle();
			if (description != null && description.length() > 0) {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				if (audioItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.getUri();
				}
			} else {
				description = audioItem.getUri();
				if (description == null || description.length() <= 0) {
					description = "";
				} else {
					description = audioItem.getUri();
				}
			}
		}
		// A result with text is wrapped in the listening_to string; an empty one stays empty, so
		// callers fall back to the app name.
		if (description.length() > 0) {
			description = getString(R.string.listening_to, description);
		}
		return description;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service, resets it, and starts the play action at
			// the playlist's current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.reset();
					Intent intent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra(
							"galnotro.brazil.radio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex()
									: 0);
					intent.putExtra(
							"galnotro.brazil.radio.extra.PLAYER_TYPE", 
							3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service.
				// Otherwise only the local playlist cursor moves and the list is redrawn to show
				// the new current row.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
				// the new state.
				Playlist.PlaylistOrder order = getShuffleMode();
				if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap selects the repeat mode that follows the current one.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
				// OFF goes to ONE_TRACK, ONE_TRACK goes to ALL_TRACKS, and ALL_TRACKS goes to OFF,
				// each with its own toast.
				switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				}
			}
		}
	}

	private void showProgress() {
		// Without the refresh item, the request is recorded in startProgressWhenReady, and
		// onCreateOptionsMenu shows the spinner once the item exists.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	private void syncPlaybackState() {
		// Does nothing unless the service plays this playlist. The title is rewritten only when
		// the cached title view is null, and a position of -1 shows "0:00".
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					// The progress updater reschedules itself every second while playing; a
					// running one is replaced, not doubled.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			// The buttons follow the service's playing flag, even when it has no track.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the JSON file; the answer arrives as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED. maxAge goes in the MAX_AGE_MILLISECS extra.
		Intent intent = new Intent(
				"galnotro.brazil.radio.Radio107565.PlaylistManager.action.LOAD",
				null, this, Radio107565_PlaylistManager.class);
		intent.putExtra(
				"galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107565_playlist.json");
		intent.putExtra(
				"galnotro.brazil.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"galnotro.brazil.radio.Radio107565.PlaylistManager.action.SAVE",
				null, this, Radio107565_PlaylistManager.class);
		intent.putExtra(
				"galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107565_playlist.json");
		// The playlist goes through the manager's static setter, because the SAVE intent carries
		// only the file name.
		Radio107565_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Carries the service's current track and state over to a newly loaded playlist.
	private void restoreServicePosition(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service already holds this same playlist, only the state is copied. An
				// unrelated service playlist makes the method return without touching the service.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// If the service's current index no longer points at its current item, the
					// track is searched for in the new playlist, first as an item and then by URI.
					// A result of -1 leaves the new playlist's index unchanged.
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
							audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							currentTrack = newPlaylist.indexOf(serviceTrack);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(serviceTrack.getUri());
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Reached also when the service had no playlist; in that case the new one is handed
			// over without a state copy.
			audioService.setPlaylist(newPlaylist);
			audioService.reset();
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while this playlist is playing, and the play button shows
		// otherwise, so at most one of them is visible.
		boolean showPause = isPlaying && isPlayingPlaylist();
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

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated taps replace its text instead of queuing new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Updates the seek bar, when present, and the time text, then reposts itself after
			// 1000 ms only while the service reports playing. Once playback stops, the loop ends
			// by itself.
			if (audioService != null) {
				int seekPosition;
				if (seekBar != null) {
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");						
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");						
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// The text is stored in statusText first, so it survives recreation even when the title
		// view is missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist, so
			// broadcasts about other playlists leave this screen unchanged.
			boolean playingPlaylist = isPlayingPlaylist();
			if (playingPlaylist) {
				if ("galnotro.brazil.radio.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("galnotro.brazil.radio.extra.STATE");
					intent.getIntExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 0);
					// valueOf needs the STATE extra to name a PlaybackState constant exactly.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					// Paused shows the play button and starts the flashing time; Playing and
					// Preparing stop it and force the time visible.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					case Playing: {
						syncPlaybackState();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Preparing: {
						// Preparing shows the new title at once and resets the progress to zero
						// before any position broadcast arrives.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							// Stopped looks up the seek bar if it was dropped, zeroes the progress
							// and blanks the title unless it already shows the no_track text.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					}
					// After any state change, the list is redrawn so each row can show the new
					// playback state.
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("galnotro.brazil.radio.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION extra reads as 0.
						int seekPosition = intent.getIntExtra(
								"galnotro.brazil.radio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter
								.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra(
								"galnotro.brazil.radio.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter
								.format(seekPosition));
					}
				} else if ("galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent
							.getStringExtra("galnotro.brazil.radio.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. While the service is stopped,
					// other text is replaced by an empty title unless the status already shows
					// no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				} else if ("galnotro.brazil.radio.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("galnotro.brazil.radio.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio107565 owner;
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean pushToService = false;
			String action = intent.getAction();
			if ("galnotro.brazil.radio.Radio107565.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// pushToService is decided before playlist is replaced, while the comparison is
				// still against the old list.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					pushToService = true;
				}
				// The old playlist's repeat mode and order are carried onto the loaded one, so
				// user choices survive a reload.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistOrder = getShuffleMode();
				Playlist updatedPlaylist = Radio107565_PlaylistManager
						.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setOrder(playlistOrder);
					// The service's track and state are copied onto the new playlist first;
					// setupList then shows it, and savePlaylist writes it back to the file.
					restoreServicePosition(playlist);
					setupList(getListView());
					savePlaylist();
					// Only a service whose playlist was empty or matched the old local one is
					// switched to the new playlist.
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.reset();
					}
					syncPlaybackState();
					if (audioService != null
							&& isPlayingPlaylist()) {
						AudioService.PlaybackState playbackState = audioService
								.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("galnotro.brazil.radio.Radio107565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load falls back to expanding from the resource arrays, which ends in
				// PLAYLIST_EXPANDED or an ERROR broadcast.
				expandPlaylist();
			} else if ("galnotro.brazil.radio.Radio107565.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as a load, but without savePlaylist; the spinner is hidden whether
				// or not a playlist arrived.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					pushToService = true;
				}
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playlistOrder = getShuffleMode();
				Playlist updatedPlaylist = Radio107565_PlaylistManager
						.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setOrder(playlistOrder);
					restoreServicePosition(playlist);
					setupList(getListView());
					if (pushToService) {
						audioService.setPlaylist(playlist);
						audioService.reset();
					}
				}
				hideProgress();
			} else if ("galnotro.brazil.radio.Radio107565.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("galnotro.brazil.radio.Radio107565.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING has an effect, which is hiding the spinner; valueOf
					// requires the STATUS extra to name a PlaylistStatus constant.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
					case ERROR_EXPANDING: {
						hideProgress();
						break;
					}
					default: {
						// ignore all others
						break;
					}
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
	 * Set from the display rotation in onCreate, or left at -1 when there is no display.
	 */
	private int lastRotation = -1;

	/**
	 * Checks the owner's playlist against the cache service in the background and returns true
	 * when any entry changed; onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio107565 owner;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dirty = false;
			if (owner.playlist == null || owner.cacheService == null) {
				dirty = false;
			} else {
				int listSize;
				boolean matchingPlaylist;
				AudioItem currentTrack;
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					matchingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					currentTrack = null;
					// When the service plays another playlist, the comparison uses an empty item
					// instead of the service's current one.
					if (matchingPlaylist) {
						currentTrack = owner.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					AudioItem audioItem;
					listSize = owner.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); ++i) {
						audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							CacheItem.CacheState cacheState;
							String urn = audioItem.getUri();
							boolean trackIsCurrent = audioItem.isSameAs(currentTrack);
							if (owner.cacheService.hasItem(urn)) {
								CacheItem cacheItem = owner.cacheService.getItem(urn);
								if (cacheItem.isCached()) {
									// A complete entry whose file is gone, or whose cache is
									// disabled, is marked as not cached.
									boolean canWrite = cacheEnabled
											&& (owner.cacheService != null 
													&& urn != null 
													&& urn.length() > 0)
											&& new File(
													owner.cacheService.getPath(urn)).exists();
									if (!canWrite) {
										owner.cacheService.setCached(urn, false);
										dirty = true;
									}
								}									
								cacheState = cacheItem.getState();
								// With auto download on, queued downloadable non-stream items are
								// started without auto play.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.getTrackType().isStream()) {
										owner.cacheService.download(audioItem.getUri(), false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!matchingPlaylist || !trackIsCurrent) {
										owner.cacheService.setStatus(urn, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The current track is marked STREAMING or PLAYING while playing, or
							// PAUSED while paused; this runs even for URIs without a cache entry.
							if (matchingPlaylist && trackIsCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(urn, CacheItem.CacheState.STREAMING);
										dirty = true;
									} else {
										owner.cacheService.setStatus(urn, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(urn, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the missing-file check runs: cached entries whose
					// file is gone, or whose cache is disabled, are marked not cached.
					AudioItem audioItem;
					listSize = owner.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); ++i) {
						audioItem = owner.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String urn = audioItem.getUri();
						if (!owner.cacheService.hasItem(urn)) {
							continue;
						}
						CacheItem cacheItem = owner.cacheService.getItem(urn);
						if (cacheItem.isCached()) {
							boolean canWrite = cacheEnabled
									&& (owner.cacheService != null 
											&& urn != null 
											&& urn.length() > 0)
									&& new File(
											owner.cacheService.getPath(urn)).exists();
							if (!canWrite) {
								owner.cacheService.setCached(urn, false);
								dirty = true;
							}
						}	
					}
				}
			}
			return new Boolean(dirty);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dirty = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && dirty) {
				BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
