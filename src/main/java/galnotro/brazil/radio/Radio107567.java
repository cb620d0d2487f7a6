/*
 * Drives one playlist screen: a list of tracks with play, pause and stop controls in front of a
 * bound AudioService, which is steered by start intents. The playlist is either built at once from
 * resource arrays or, when those arrays make it expandable, loaded and expanded by the
 * Radio107567_PlaylistManager service. The manager's results come back as broadcasts and are
 * handed on to the audio service. Three receivers, registered in onStart and dropped in onStop,
 * carry service and manager state into the title, time, buttons and list, and the service bind
 * follows the same start/stop pairing. Context menus open a track-info dialog fed by background
 * lookups, share text, and send ringtone requests to SetRingtoneService.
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

public class Radio107567 extends SherlockListActivity implements View.OnClickListener {
	private static boolean debugEnabled = true;

	/**
	 * The list's current playlist. onServiceConnected may replace it with the service's own object
	 * and PlaylistManagerReceiver with the manager's result, so any code holding an older
	 * reference can go stale.
	 */
	private Playlist playlist;
	/**
	 * Set when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
	 * it is true, and the value survives recreation through the bundle.
	 */
	private boolean needRefresh;
	/**
	 * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState, read back in
	 * onCreate, applied by a posted scroll in onPrepareDialog, and reset to 0 for each fresh
	 * lookup.
	 */
	int trackInfoScrollY;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder must be a ServiceBinder whose getService is an AudioService; any other
			// binder fails this cast.
			audioService = (AudioService) ((ServiceBinder) service).getService();
			serviceBound = true;
			// Refreshes title, time and buttons at once, but updateNowPlaying does nothing unless
			// the service is already on this screen's playlist.
			updateNowPlaying();
			// A paused service also starts the blinker here, not only on the Paused broadcast, so
			// a screen that binds while playback is paused shows the blinking time as well.
			if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)
					&& (blinker != null)) {
				blinker.start();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// When the service already holds a non-empty playlist from the same source,
					// this screen adopts the service's object so both work on one instance, and
					// the adapter is pointed at it.
					if (playlist.matchesSource(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.reset();
						audioService.setAutoPlay(false);
						PlaylistAdapter pAdapter = (PlaylistAdapter) getListAdapter();
						if (pAdapter != null) {
							pAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, takes this screen's playlist
					// instead.
					audioService.setPlaylist(playlist);
					audioService.reset();
					audioService.setAutoPlay(false);
				}
				// pendingStart is cleared in onCreate and never set in the shown code, so this
				// branch only starts track 0 if it is set elsewhere before the bind completes.
				if (pendingStart) {
					playTrackAt(0);
					pendingStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy, and
			// onStart's updateNowPlaying may still read it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service)
					.getService();
			cacheBound = true;
			// Each bind points the cache service at this screen's own cache file.
			audioCacheService.switchCacheFile("Radio107567_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlaylistLoader playlistLoader;
	private ImageView backgroundImage;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private Parcelable listState;
	private boolean pendingStart;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheTask;
	private String statusText;
	private boolean serviceBound = false;

	private boolean cacheBound;
	private boolean bindRequested = false;
	private int listOffset;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	private boolean progressPending;
	/**
	 * Toggles the time view between visible and invisible on each run. blinkVisible starts false,
	 * so the first run hides it. When and how often it runs is up to BlinkController, which the
	 * Paused, Playing, Stopped and Preparing handlers start and stop.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = (blinkVisible ? false : true);
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * True when the track arrays need expanding by the playlist manager; onRestart and onStop use
	 * it to decide whether to reload or save through the manager.
	 */
	private boolean playlistExpandable;
	private View trackInfoView;
	/**
	 * Track whose info is being looked up while dialog 3 is up. It is saved under GettingTrackInfo
	 * so a recreated activity still knows the item.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Texts shown by dialog 2. Each lookup overwrites all of them, and onPrepareDialog hides any
	 * section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean retainingConfig;
	private static ActionBarHelper.ThemeBuilder themeBuilder = new ActionBarHelper.ThemeBuilder();
	/**
	 * -1 means not fetched yet; onCreate reads the theme color only while it is still -1.
	 */
	int accentColor = -1;

	/**
	 * True while dialog 2 is open; both its OK button and its cancel clear it. A true value on
	 * recreation forces a zero-age playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Used to post dialog changes out of onPrepareDialog, so they run after the current prepare
	 * call returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls once a second, and only while the service reports playing. A pause or stop ends the
	 * loop without explicit removal, and updateNowPlaying restarts it; onStop removes it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// The service returns -1 when it has no position; the bar is then set to -1
					// and the time shows 0:00.
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						setTimeText(TimeFormatter.format(currentPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the shown one rather
	 * than queuing another.
	 */
	private Toast toast = null;
	private int rotation = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(galnotro.brazil.radio.R.layout.audio_list);

		ViewStub controlsStub = (ViewStub) findViewById(galnotro.brazil.radio.R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(galnotro.brazil.radio.R.layout.radio_controls);
			// An inflated id of -1 lets the inflated controls keep the id from their own layout
			// instead of taking a new one.
			controlsStub.setInflatedId(-1);

			View controlsView = controlsStub.inflate();
			if (controlsView != null) {
				// This local hides the field of the same name, so only the color is set here; the
				// field itself is looked up later by setTitleText.
				TextView trackTitleView = (TextView) controlsView.findViewById(galnotro.brazil.radio.R.id.track_title);
				if (trackTitleView != null) {
					try {
						// If the color string fails to parse, the layout's own text color stays.
						trackTitleView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			} else {
				// A stub that inflates to nothing is GONE, so it takes no space.
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			this.playButton = ((ImageButton) findViewById(galnotro.brazil.radio.R.id.play));
		}
		if (playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(galnotro.brazil.radio.R.id.pause));
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = ((ImageButton) findViewById(galnotro.brazil.radio.R.id.stop));
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		if (this.accentColor == -1) {
			this.accentColor = ActionBarHelper.getThemeColor(this);
		}
		ActionBar bar = getSupportActionBar();

		if (bar != null) {
			// The theme builder is static, so one instance is shared by every Radio107567
			// instance.
			String title = themeBuilder.build(this, "list");
			ActionBarHelper.applyOptions(bar, false, title);
			ActionBarHelper.applyTheme(this, bar, accentColor);
		}

		ListView listView = getListView();
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = ((ImageView) findViewById(galnotro.brazil.radio.R.id.background_image));

		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(),
					galnotro.brazil.radio.R.drawable.radio107567_background_image );
		}
		View backgroundFrostingView = findViewById(galnotro.brazil.radio.R.id.background_frosting);
		if (backgroundFrostingView != null) {
			backgroundFrostingView.setBackgroundColor(2134061875);
		}

		// Worked out before the rest of the bundle is read because the playlist load further down
		// depends on it.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = ((AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo"));
			// An open track-info dialog or a pending lookup counts as restoring track info, which
			// later forces a zero-age playlist load.
			restoringTrackInfo = (trackInfoItem != null) || (showingTrackInfo);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			// The last title text is shown again at once, before any service bind, so the header
			// is not blank after rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			// A progress request made before the menu existed; onCreateOptionsMenu replays it once
			// the refresh item is there.
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// pendingStart begins false on every creation, including after recreation.
		pendingStart = false;

		// While the manager is still loading or expanding, no new load is started here; the result
		// arrives later through PlaylistManagerReceiver.
		if (!Radio107567_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					galnotro.brazil.radio.R.array.Radio107567_track_types,
					galnotro.brazil.radio.R.array.Radio107567_track_files);
			// An expandable playlist is not built here; it comes from the manager, and needRefresh
			// enables the refresh menu item for re-expansion.
			if (playlistExpandable) {
				needRefresh = true;

				// The age limit passed to the manager is 86400000 ms, that is 24 hours; with track
				// info open or pending it drops to 0.
				long maxAgeMillis = 86400000L;

				if ((this.showingTrackInfo) || (restoringTrackInfo)) {
					maxAgeMillis = 0L;
				}

				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built right here from the four resource arrays and
				// shown at once, with its order from getPlaybackMode and repeat off.
				playlist = new Playlist.PlaylistBuilder(this)
						.setFolder("Radio107567/radio_playlist_481062_522223_107567").addTracks(this,
								galnotro.brazil.radio.R.array.Radio107567_track_files,
								galnotro.brazil.radio.R.array.Radio107567_track_titles,
								galnotro.brazil.radio.R.array.Radio107567_track_descriptions,
								galnotro.brazil.radio.R.array.Radio107567_track_types)
						.setSource(Playlist.PlaylistSource.AUTOMATIC)
						.setOrder(getPlaybackMode())
						.setRepeatMode(Playlist.RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				refreshList(listView);
			}
		} else {
			// On a fresh start during a manager run the expandability is worked out again; after
			// recreation the values read from the bundle stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						galnotro.brazil.radio.R.array.Radio107567_track_types,
						galnotro.brazil.radio.R.array.Radio107567_track_files);
				needRefresh = playlistExpandable;
			}
			// Only an expansion shows the spinner; a plain load in progress does not.
			if (Radio107567_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.activityCreated(this);

		ActivityHelper.setUp(this);
		
		WindowManager mw = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mw.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.activityStarted(this);

		ActionBar bar = getSupportActionBar();
		ActionBarHelper.applyTheme(bar, accentColor);

		// playerType is read again from preferences on each start.
		playerType = PodcastPreferences.getPlayMode(this);
		// bindRequested keeps a second bind from being issued while the first is still pending.
		if ((!serviceBound) && (!bindRequested)) {
			bindRequested = true;
			Intent intent = new Intent("galnotro.brazil.radio.audio.action.START", null, this, AudioService.class);
			// The player-type extra 3 is also sent by the play button; what it selects is defined
			// by AudioService.
			intent.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start and unregistered in onStop, so these
		// broadcasts are only handled between onStart and onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"galnotro.brazil.radio.broadcast.STATE_CHANGED");
			filter.addAction("galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("galnotro.brazil.radio.broadcast.POSITION_CHANGED");
			filter.addAction("galnotro.brazil.radio.broadcast.TRACK_CHANGED");
			filter.addAction("galnotro.brazil.radio.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(
						audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"galnotro.brazil.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("galnotro.brazil.radio.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// This can run before the new bind completes, using the audioService reference kept from
		// the previous bind.
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist has manager state to pick up again: an EXPANDED status
		// triggers a new expansion and a SAVED one a load with the 24-hour age limit.
		if (playlistExpandable) {
			ActivityTracker.activityRestarted();
			PlaylistStatus status = Radio107567_PlaylistManager
					.getStatus(this);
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

		// The list scroll state from onRestoreInstanceState is applied once and then dropped, so
		// later resumes keep the user's current scroll.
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

		// List scroll, plus the playlist's player state and current index, are written to
		// preferences on each pause.
		savePosition();

		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is handed to the manager for saving unless the manager is already saving or
		// expanding.
		if ((this.playlistExpandable) && (!Radio107567_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested is reset with serviceBound, so onStart binds again. A bind still pending,
		// or one whose service disconnected, is released as well.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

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

		// These views are looked up again by setTitleText and the STATE_CHANGED handler; a null
		// trackTitleView also makes updateNowPlaying rewrite the title.
		trackTitleView = null;
		seekBar = null;

		// The progress loop and the blinker stop with the screen. The rebind in onStart starts
		// them again through onServiceConnected.
		blinker.stop();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Drops the spinner and clears progressPending, so no progress request carries over to the
		// next start.
		hideProgress();

		ActivityTracker.activityStopped(this);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.activityDestroyed(this);
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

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

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The list state is kept in the field too, so onResume applies it even if the activity
		// resumes without being recreated.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		// Every key written here must match the one read back in onCreate or
		// onRestoreInstanceState.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only captured while dialog 2 is open; otherwise no TrackInfoScrollY
		// is written and onCreate reads 0.
		if ((showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = trackInfoView
					.findViewById(galnotro.brazil.radio.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
				"galnotro.brazil.radio.Radio107567.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio107567_PlaylistManager.class);

		// The playlist sent for expansion has folder, order, repeat and owner but no tracks; the
		// manager receives the track arrays as resource ids in the intent.
		Playlist playlist = new Playlist.PlaylistBuilder(this)
				.setFolder("Radio107567/radio_playlist_481062_522223_107567")
				.setSource(Playlist.PlaylistSource.AUTOMATIC)
				.setOrder(getPlaybackMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName()).build();

		if (playlist != null) {
			// The playlist travels through a static holder rather than the intent;
			// PlaylistManagerReceiver reads the result back with getCurrentPlaylist.
			Radio107567_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILES_RES_ID",
							galnotro.brazil.radio.R.array.Radio107567_track_files);
			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.TITLES_RES_ID",
							galnotro.brazil.radio.R.array.Radio107567_track_titles);
			intent.putExtra(
					"galnotro.brazil.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					galnotro.brazil.radio.R.array.Radio107567_track_descriptions);
			intent.putExtra(
					"galnotro.brazil.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					galnotro.brazil.radio.R.array.Radio107567_track_types);
			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME",
							"Radio107567_playlist.json");
			// Asks the manager to save after expanding, under the same json file name that
			// loadPlaylist and savePlaylist use.
			intent.putExtra(
					"galnotro.brazil.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);
			// The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
			// hideProgress.
			showProgress();
		} else {
			// If the builder gives null, the user is told and the list is redrawn with the
			// playlist it already has.
			Toast.makeText(this, galnotro.brazil.radio.R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	private void refreshList(ListView listView) {
		if (listView != null) {
			// The adapter is made once; later calls only swap its playlist, so the list view keeps
			// the same adapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						galnotro.brazil.radio.R.layout.audio_list_row_radio107567));
			} else {
				PlaylistAdapter pAdapter = (PlaylistAdapter) getListAdapter();
				if (pAdapter != null) {
					pAdapter.setPlaylist(playlist);
				}
			}
			// Restores the scroll saved by savePosition, defaulting to the top of the list.
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int position = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, top);
			}

			// A pending start plays track 0 only if the service is stopped, or paused on a
			// different playlist; a service playing or paused on this playlist is left alone.
			if ((this.pendingStart) && (playlist != null)
					&& (audioService != null)) {
				boolean playlistChanged = !playlist
						.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (playlistChanged))) {
					playTrackAt(0);
				}
				pendingStart = false;
			}
		}
	}

	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The playlist's current index moves first, so the list and savePosition see the
			// chosen track.
			playlist.setCurrentIndex(trackIndex);
		}

		// getListAdapter must already be set, as refreshList does; the adapter row is only used to
		// check that an item exists at that index.
		AudioItem trackItem = (AudioItem) getListAdapter().getItem(trackIndex);
		if ((trackItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.reset();
			audioService.setAutoPlay(false);
			// The play request goes out by startService with the index extra, so the service is
			// started and not only bound, and keeps running after this screen unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing the title view makes updateNowPlaying write the new title.
			trackTitleView = null;
			// A bind is made here only when none exists yet; otherwise the screen is refreshed at
			// once.
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(intent, this.audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// listOffset is never assigned in this class, so it stays 0 and the list position is the
		// track index.
		int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String label) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		// The mode is stored by name under REPEAT_MODE in the AudioActivity preferences file;
		// commit writes it synchronously.
		SharedPreferences prefs = getSharedPreferences(
				"galnotro.brazil.radio.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode
						.name());
				editor.commit();
			}
		}

		// Menu selections pass null and stay silent; the indicator clicks pass a label and show
		// it.
		if ((label != null) && (label.length() > 0)) {
			showToast(label);
		}
	}

	private void setPlaybackMode(Playlist.PlaylistOrder playbackMode, String label) {
		if (playlist != null) {
			playlist.setOrder(playbackMode);
		}

		// The service's playlist may be a different object from this screen's, so its order is set
		// separately.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setOrder(playbackMode);
		}
		SharedPreferences prefs = getSharedPreferences(
				"galnotro.brazil.radio.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackMode
						.name());
				editor.commit();
			}
		}

		if ((label != null) && (label.length() > 0)) {
			showToast(label);
		}
	}

	private Playlist.PlaylistOrder getPlaybackMode() {
		Playlist.PlaylistOrder playbackMode = null;

		// Order comes from this screen's playlist first, then from the service, else SEQUENTIAL.
		if (playbackMode == null) {
			if (playlist != null) {
				playbackMode = playlist.getOrder();
			} else if (audioService != null) {
				playbackMode = audioService.getPlaylistOrder();
			} else {
				playbackMode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return playbackMode;
	}

	private void savePosition() {
		// Index and pixel offset of the first visible row are what refreshList later passes to
		// setSelectionFromTop; an empty list gives a top of 0.
		int index = getListView().getFirstVisiblePosition();

		View view = getListView().getChildAt(0);

		int top = view == null ? 0 : view.getTop();

		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist
							.getPlayerState().name());
					editor.putInt("currentTrack", playlist
							.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(galnotro.brazil.radio.R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu
					.findItem(galnotro.brazil.radio.R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(galnotro.brazil.radio.R.id.share);
		}

		inflater.inflate(galnotro.brazil.radio.R.menu.default_options_menu, menu);

		// The refresh item's reference is kept for showProgress. When needRefresh is false the
		// item is removed and the reference dropped, so showProgress only sets progressPending.
		if (needRefresh) {
			this.refreshMenuItem = menu.findItem(galnotro.brazil.radio.R.id.refresh);

			if (this.progressPending)
				showProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(galnotro.brazil.radio.R.id.refresh);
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
		switch (item.getItemId())
		{
		// The menu stop uses the same stop action as the stop button.
		case galnotro.brazil.radio.R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case galnotro.brazil.radio.R.id.refresh:
			// The scroll is saved first so the re-expanded list reopens at the same place through
			// refreshList.
			savePosition();
			expandPlaylist();
			handled = true;
			break;
		case galnotro.brazil.radio.R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case galnotro.brazil.radio.R.id.shuffle_mode_on:
			setPlaybackMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
		case galnotro.brazil.radio.R.id.shuffle_mode_off:
			setPlaybackMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;
		case galnotro.brazil.radio.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case galnotro.brazil.radio.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case galnotro.brazil.radio.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case galnotro.brazil.radio.R.id.goto_current_track:
			// This option only reports that there is no current track.
			Toast.makeText(this, galnotro.brazil.radio.R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// Items not handled above go to ActionBarHelper, then to the superclass.
		return (handled) || (ActionBarHelper.handleOptionsItem(this, item)) || (super.onOptionsItemSelected(item));
	}

	/**
	 * True only when audioService is set and its playlist counts as the same as this screen's by
	 * isSamePlaylist; the receivers and updateNowPlaying use it to ignore playback of other
	 * playlists.
	 */
	private boolean isPlayingPlaylist() {
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		return (this.audioService != null) && (this.playlist != null)
				&& (this.playlist.isSamePlaylist(servicePlaylist));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu info comes from the list adapter, so its position is the row that was
		// long-pressed.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int trackIndex = info.position + listOffset;

		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Each entry's id is the row position and its group id the action, which
				// onContextItemSelected reads back; group 6 opens track info.
				menu.add(6, info.position, 0,
						galnotro.brazil.radio.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(galnotro.brazil.radio.R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; the notification and alarm entries only
			// need their flags.
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, info.position, 0,
							galnotro.brazil.radio.R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0,
						galnotro.brazil.radio.R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, info.position, 0,
						galnotro.brazil.radio.R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, info.position, 0,
						galnotro.brazil.radio.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled = false;
		// The item id is the row position set in onCreateContextMenu; -1 marks an item that did
		// not come from those entries.
		int trackIndex = menuItem.getItemId();
		if (trackIndex != -1) {
			trackIndex += listOffset;
			AudioItem item;
			switch (menuItem.getGroupId())
			{
			case 1:
				if (ringtoneEnabled) {
					// Groups 1, 2 and 3 pass types 1, 2 and 4, the values getRingtoneTypeName
					// accepts.
					setAsRingtone(trackIndex, 1);
				}
				handled = true;
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(trackIndex, 2);
				}

				handled = true;
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(trackIndex, 4);
				}

				handled = true;
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null) {
							String message = buildNowPlayingText(item);
							// A blank item gives an empty text, which falls back to the app name.
							if (message.length() == 0) {
								String appName = ActionBarHelper.getAppName(this, this.accentColor);
								message = getString(galnotro.brazil.radio.R.string.listening_to, appName);
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", message);
						} else {
							Toast.makeText(this,
									galnotro.brazil.radio.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, galnotro.brazil.radio.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			case 6:
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						item.getTrackType().isStream();
						// The item is stored before showDialog(3) because onPrepareDialog reads
						// trackInfoItem to start the lookup.
						trackInfoItem = item;
						showDialog(3);
					}
				}
				handled = true;
				break;
			case 11:
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if ((item != null) && (item.isDownloadable()) && (!item.getTrackType().isStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(item.getUri(), false, true);
						} else {
							Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra("galnotro.brazil.radio.extra.FROM_URI",
									item.getUri());
							intent.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 12:
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if ((item != null) && (item.isDownloadable()) && (!item.getTrackType().isStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(item.getUri(), false, false);
						} else {
							Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra("galnotro.brazil.radio.extra.FROM_URI",
									item.getUri());
							intent.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.getUri());
					}
				}
				handled = true;
				break;
			case 14:
				playTrackAt(trackIndex);
				handled = true;
				break;
			case 15:
				playTrackAt(trackIndex);
				handled = true;
				break;
			case 16:
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrentTrack = (playlist.isSamePlaylist(audioService
							.getPlaylist()))
							&& (playlist.isCurrentIndex(trackIndex));
					if (isCurrentTrack) {
						this.audioService.reset();
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getPauseAction(),
													null, this, this.audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrentTrack = (playlist.isSamePlaylist(audioService
							.getPlaylist()))
							&& (playlist.isCurrentIndex(trackIndex));
					if (isCurrentTrack) {
						audioService.reset();
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				handled = true;
				break;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean needsUpdate = false;
					boolean isCurrentTrack = (playlist.isSamePlaylist(audioService
							.getPlaylist()))
							&& (playlist.isCurrentIndex(trackIndex));
					if (isCurrentTrack) {
						audioService.reset();
						audioService.setAutoPlay(false);
						audioService.clearCurrent();
						if (audioCacheService != null) {
							audioCacheService.setPriority(playlist.getUri(trackIndex), 0);
						}
						needsUpdate = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setPriority(
								this.playlist.getUri(trackIndex), 0);
						needsUpdate = true;
					}
					if (needsUpdate) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			case 19:
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item.getUri());
						} else {
							Intent intent = new Intent(
									"galnotro.brazil.radio.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("galnotro.brazil.radio.extra.FROM_URI",
									item.getUri());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	private PlayerType playerType = PlayerType.STREAM;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Ids 1 and unknown go to the superclass; 0 comes from DialogFactory, 2 shows track info,
		// and 3 is the wait spinner for a lookup.
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 1:
		default:
			dialog = super.onCreateDialog(id);
			break;
		case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and its scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(
					galnotro.brazil.radio.R.layout.audio_track_info, null);

			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle(galnotro.brazil.radio.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							// Clearing the flag means a later recreation neither captures the
							// dialog's scroll nor forces a zero-age playlist load.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public final void onCancel(
										DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
			dialog = alertDialog;
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(galnotro.brazil.radio.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							// Cancelling drops the running lookup and its item, and removeDialog
							// makes the next showDialog(3) build a fresh dialog.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});
			dialog = progressDialog;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			// Fields are only filled once a lookup has produced them; each optional section is
			// hidden together with its heading and rule when its text is empty.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(galnotro.brazil.radio.R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title text instead.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(galnotro.brazil.radio.R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(galnotro.brazil.radio.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(galnotro.brazil.radio.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(galnotro.brazil.radio.R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(galnotro.brazil.radio.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(galnotro.brazil.radio.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(galnotro.brazil.radio.R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(galnotro.brazil.radio.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(galnotro.brazil.radio.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(galnotro.brazil.radio.R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(galnotro.brazil.radio.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(galnotro.brazil.radio.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(galnotro.brazil.radio.R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(galnotro.brazil.radio.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(galnotro.brazil.radio.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(galnotro.brazil.radio.R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(galnotro.brazil.radio.R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog has been laid out
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			// Dialog 3 starts a new lookup each time it is prepared; each listener closes it and
			// opens dialog 2 with the results.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Streams are looked up through MetadataTask on their uri; other items go through
				// the asset or file tag readers.
				if (item.getTrackType().isStream()) {
					trackInfoItem = item;

					final MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
						public final void onMetadataLoaded(
								ShoutcastMetadata metadata) {
							removeDialog(3);
							trackInfoItem = null;
							String separator = System.getProperty("line.separator");
							// A null result or the shared empty instance leaves only the item
							// title and an empty stream section.
							if ((metadata == null)
									|| (metadata == ShoutcastMetadata.empty())) {
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							} else {
								// With a song title the heading gets two line separators and then
								// the song; for an item titled A and a song B it shows A, a blank
								// line, then B.
								if (metadata.getSongTitle().length() > 0) {
									trackInfoTitle = (item.getTitle()
											+ separator + separator + metadata
												.getSongTitle());
								} else {
									trackInfoTitle = item.getTitle();
								}
								String status;
								// Any non-zero status counts as online.
								if (metadata.getStatus() != 0) {
									status = getString(galnotro.brazil.radio.R.string.metadata_status_online);
								} else {
									status = getString(galnotro.brazil.radio.R.string.metadata_status_offline);
								}
								String currentListenersLine = getString(galnotro.brazil.radio.R.string.metadata_current_listeners,
												metadata.getCurrentListeners(),
												metadata.getUniqueListeners());
								String peakListenersLine = getString(galnotro.brazil.radio.R.string.metadata_peak_listeners,
												metadata.getPeakListeners());
								String maxListenersLine = getString(galnotro.brazil.radio.R.string.metadata_max_listeners,
												metadata.getMaxListeners());
								String bitrateLine = getString(galnotro.brazil.radio.R.string.metadata_bitrate,
												metadata.getBitrate());
								// Status, listeners, peak, maximum and bitrate are joined with the
								// system line separator into one block for the stream section.
								String shoutcastInfo = status + separator
										+ currentListenersLine + separator
										+ peakListenersLine + separator
										+ maxListenersLine + separator
										+ bitrateLine;
								trackInfoShoutcast = shoutcastInfo;
							}
							// Stream info carries no artist, album or year, so those sections are
							// emptied and hidden.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							// infoTask is cleared before showDialog(2), so a later cancel of
							// dialog 3 does not touch a finished task.
							infoTask = null;
							showDialog(2);
						}
					};
					MetadataTask metadataTask = new MetadataTask(listener);
					infoTask = metadataTask;
					metadataTask.execute(new String[] { item.getUri() });
				} else {
					trackInfoItem = item;

					TrackInfoListener listener = new TrackInfoListener() {
						public final void onTrackInfoLoaded(TrackInfo trackInfo) {
							removeDialog(3);
							trackInfoItem = null;
							trackInfoTitle = item.getTitle();
							// A null tag result gives empty artist, album and year, which
							// onPrepareDialog then hides.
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
							infoTask = null;
							showDialog(2);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						this.infoTask = assetTask;
						try {
							String itemUri = item.getUri();
							// Asset paths are relative to the playlist folder when there is one;
							// for folder F and uri u the asset opened is F/u.
							String folder = (playlist != null) ? playlist.getFolder() : null;
							String fullPath;
							if ((folder != null) && (!"".equals(folder))) {
								fullPath = folder + "/" + itemUri;
							} else {
								fullPath = itemUri;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets()
																				.openFd(fullPath) });
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears with just
							// the title and the description.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								// The fallback is posted because this code runs inside
								// onPrepareDialog for the very dialog it removes.
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(3);
										trackInfoItem = null;
										infoTask = null;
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
						// Items that are not assets pass their uri to FileTrackInfoTask.
						FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
						this.infoTask = fileTask;
						fileTask.execute(new String[] { item.getUri() });
					}
				}
			} else if (handler != null) {
				// Without an item there is nothing to look up; the spinner is removed after this
				// prepare call returns, and a toast explains.
				handler.post(new Runnable() {
					public final void run() {
						removeDialog(3);
						 Toast.makeText(Radio107567.this, galnotro.brazil.radio.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");

		if (telephonyManager != null) {
			// A phone type other than 0 counts as telephony; with no TelephonyManager the device
			// is treated as having it.
			return telephonyManager
					.getPhoneType() != 0;
		}
		return true;
	}

	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage; otherwise a toast names the sound type
		// through getRingtoneTypeName.
		if ("mounted".equals(state))
		{
			AudioItem selectedItem = null;

			if (playlist != null) {
				// An invalid index leaves selectedItem null and ends in the could-not-get-item
				// toast.
				if (playlist.isValidIndex(trackIndex))
					selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
				{
					// Live streams are refused as sounds, with the type named in the toast.
					if (selectedItem.getTrackType().isStream()) {
						Toast.makeText(this,
								getString(galnotro.brazil.radio.R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Without telephony only type 1 is refused; types 2 and 4 still go ahead.
						boolean hasWiFi = !hasTelephony();
						if ((!hasWiFi) || (ringtoneType != 1))
						{
							// The item, the playlist folder and the type go to SetRingtoneService;
							// SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
							// broadcasts.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("galnotro.brazil.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this,
									galnotro.brazil.radio.R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				else
					Toast.makeText(this,
							galnotro.brazil.radio.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, galnotro.brazil.radio.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(galnotro.brazil.radio.R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String name = null;
		switch (ringtoneType) {
		case 1:
			name = getString(galnotro.brazil.radio.R.string.ringtone);
			break;
		case 2:
			name = getString(galnotro.brazil.radio.R.string.notification_sound);
			break;
		case 4:
			name = getString(galnotro.brazil.radio.R.string.alarm_sound);
			break;
		case 3:
		default:
			// Type 3 and every other value throw, so callers must pass 1, 2 or 4.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private Intent buildShareIntent() {
		String message = "";

		// While the service has a track, the share text comes from the service, not from the list.
		if ((audioService != null) && (audioService.hasTrack()))
		{
			String trackName = audioService.getNowPlayingText();
			if ((trackName != null) && (trackName.length() > 0) &&
					(!trackName.equals(getString(galnotro.brazil.radio.R.string.no_track)))) {
				message = getString(galnotro.brazil.radio.R.string.listening_to, trackName);
			}

			AudioItem currentItem = audioService.getCurrentItem();
			// Remote items add their uri after the text, with a space only when some text came
			// first.
			if ((currentItem != null) && (currentItem.isRemote())) {
				if (message.length() > 0) {
					message = message + " ";
				}
				message = message + currentItem.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			message = buildNowPlayingText(playlist.getCurrentItem());
		}

		// Nothing to share falls back to listening_to with the app name.
		if (message.length() == 0) {
			String appName = ActionBarHelper.getAppName(this, accentColor);
			message = getString(galnotro.brazil.radio.R.string.listening_to, appName);
		}

		Intent shareIntent = new Intent("android.intent.action.SEND");
		shareIntent.setType("text/plain");
		shareIntent.putExtra("android.intent.extra.TEXT", message);
		return shareIntent;
	}

	/**
	 * Formats the track as "Title (Album, Artist, Year)" and leaves out the empty parts. For
	 * example, a title and year only give "Title (Year)". The uri is appended when the item allows
	 * sharing it, and a non-empty result is wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			text = item.getTitle();
			if ((text != null) && (text.length() > 0)) {
				String albumName = item.getAlbum();
				boolean hasAlbumName = (albumName != null) && (albumName.length() > 0);

				String artistName = item.getArtist();
				boolean hasArtistName = (artistName != null) && (artistName.length() > 0);

				String yearName = item.getYear();
				boolean hasYearName = (yearName != null) && (yearName.length() > 0);

				// Parts are joined with commas in the order album, artist, year; for example album
				// and year only give "Title (Album, Year)".
				if ((hasAlbumName) || (hasArtistName) || (hasYearName)) {
					text = text + " (";
					if (hasAlbumName) {
						text = text + albumName;
						if (hasArtistName) {
							text = text + ", " + artistName;
						}
						if (hasYearName) {
							text = text + ", " + yearName;
						}
					} else if (hasArtistName) {
						text = text + artistName;
						if (hasYearName) {
							text = text + ", " + yearName;
						}
					} else if (hasYearName) {
						text = text + yearName;
					}
					text = text + ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			} else {
				// An untitled item is shared by its uri alone, or gives no text when the uri is
				// empty too.
				String itemUri = item.getUri();
				if ((itemUri != null) && (itemUri.length() > 0)) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		}
		// An empty result stays empty so each caller can choose its own fallback.
		return (text.length() > 0) ? getString(galnotro.brazil.radio.R.string.listening_to, text) : "";
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == galnotro.brazil.radio.R.id.indicator_shuffle_box) {
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE; any order other than
				// SEQUENTIAL becomes SEQUENTIAL.
				if (getPlaybackMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaybackMode(Playlist.PlaylistOrder.SHUFFLE,
									getString(galnotro.brazil.radio.R.string.audio_shuffle_is_on));
				} else {
					setPlaybackMode(Playlist.PlaylistOrder.SEQUENTIAL,
									getString(galnotro.brazil.radio.R.string.audio_shuffle_is_off));
				}
			} else if (id == galnotro.brazil.radio.R.id.indicator_repeat_box) {
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no
				// playlist it starts from OFF.
				switch ((playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								  getString(galnotro.brazil.radio.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								  getString(galnotro.brazil.radio.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
								  getString(galnotro.brazil.radio.R.string.repeat_is_off));
				}
			} else if (id == galnotro.brazil.radio.R.id.play) {
				if (audioService != null) {
					// Play hands this screen's playlist to the service and starts it at the
					// playlist's current index, or at 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.reset();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra ("galnotro.brazil.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == galnotro.brazil.radio.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == galnotro.brazil.radio.R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == galnotro.brazil.radio.R.id.prev) {
				// When the service is on this playlist, previous and next go to it; otherwise only
				// the local playlist's position moves and the rows are redrawn, with no playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					 BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, galnotro.brazil.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == galnotro.brazil.radio.R.id.next) {
				if (isPlayingPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, galnotro.brazil.radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private void showProgress() {
		// Without the refresh item yet, the request is kept in progressPending for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(galnotro.brazil.radio.R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	private void updateNowPlaying() {
		// Nothing is updated unless the bound service is on this screen's playlist.
		if ((audioService != null) && (isPlayingPlaylist())) {
			if (audioService.hasTrack()) {
				// The title is only written while trackTitleView is null, which is after onStop or
				// playTrackAt cleared it; broadcasts keep it current otherwise.
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int currentPos = audioService.getPosition();
				// A position of -1 means none and shows 0:00; any other value goes through
				// TimeFormatter.
				if (currentPos != -1) {
					setTimeText(TimeFormatter.format(currentPos));
				} else {
					setTimeText("0:00");
				}
				if ((audioService.isPlaying()) && (currentTimeView != null)) {
					// Starts the one-second progress loop in place of any pending one; it stops by
					// itself once playback stops.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver start an expansion.
		Intent intent = new Intent("galnotro.brazil.radio.Radio107567.PlaylistManager.action.LOAD", null,
				this, Radio107567_PlaylistManager.class);
		intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME",
						"Radio107567_playlist.json");
		intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("galnotro.brazil.radio.Radio107567.PlaylistManager.action.SAVE", null, this, Radio107567_PlaylistManager.class);
		intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107567_playlist.json");
		// The playlist to save is put in the manager's static holder before the intent goes out.
		Radio107567_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track where the playlists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();

				// Both callers set playlist to newPlaylist first, so this checks whether the
				// service still holds a different object.
				if (!currentPlaylist.isIdentical(playlist)) {
					// A playlist that is not the same as the service's is not handed over at all;
					// the method returns here.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = currentPlaylist.getCurrentIndex();
					// If the service's index is -1 or no longer points at the item it plays, that
					// item is searched in the new playlist by item, then by uri; a playing item at
					// index 5 of the old list found at index 3 of the new one makes 3 the current
					// index.
					if ((currentTrack == -1)
							|| (!AudioItem.areSame(currentPlaylist
									.getItem(currentTrack),
														audioService.getCurrentItem())))
					{
						AudioItem currentSong = audioService.getCurrentItem();
						if (currentSong != null) {
							currentTrack = newPlaylist.indexOf(currentSong);
							if (currentTrack == -1) {
								currentTrack = newPlaylist
										.indexOfUri(currentSong.getUri());
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index not found, -1, leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new playlist also takes over the service's playback state.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// A service with no playlist gets the new one directly.
			audioService.setPlaylist(newPlaylist);
			audioService.reset();
		}
	}

	/**
	 * Background pass over the list that brings the cache service's per-item flags in line with
	 * the files on disk and with what the audio service plays, then redraws the list if anything
	 * changed. It reaches everything through its activity field, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio107567 activity;

		CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;
			if (this.activity.playlist != null)
				if (this.activity.audioCacheService != null) {
					boolean cacheEnabled = CachePreferences.isCacheEnabled();
					boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
					if (this.activity.audioService != null) {
						boolean samePlaylist = this.activity.playlist.
								isSamePlaylist(this.activity.audioService.getPlaylist());

						// When the service is on another playlist the empty item is compared
						// instead, so no row counts as current.
						AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

						int count = this.activity.playlist.size();
						// The loop checks isCancelled on each item, so cancel(true) from onStop
						// ends it early.
						for (int i = 0; (i < count) && (!isCancelled()); i++) {
							AudioItem item = this.activity.playlist.getItem(i);
							if (item != null) {
								String path = item.getUri();

								boolean isCurrentItem = item.isSameAs(currentItem);

								if (this.activity.audioCacheService.hasItem(path)) {
									CacheItem cacheItem = this.activity.audioCacheService.getItem(path);

									if (cacheItem.isCached()) {
										// With caching off this is false, so every cached
										// item loses its cached flag.
										boolean fileExists = (cacheEnabled) && (this.activity.audioCacheService != null) && (path != null) && (path.length() > 0) &&
												(new File(this.activity.audioCacheService.getPath(path)).exists());

										if (!fileExists) {
											this.activity.audioCacheService.setCached(path, false);
											cacheChanged = true;
										}
									}
									CacheItem.CacheState status = cacheItem.getState();

									// With auto-download on, queued items that are downloadable
									// and not streams are started; PLAYING or STREAMING marks on
									// any item other than the current one are reset to STOPPED.
									if ((autoDownload) && (status == CacheItem.CacheState.QUEUED)) {
										if ((item.isDownloadable()) && (!item.getTrackType().isStream())) {
											this.activity.audioCacheService.download(item.getUri(), false, false);
										}
									} else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
										if ((!samePlaylist) || (!isCurrentItem)) {
											this.activity.audioCacheService.setStatus(path,
													CacheItem.CacheState.STOPPED);
											cacheChanged = true;
										}
									}
								}
								// The current item's cache state follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused, unchanged otherwise.
								if ((samePlaylist) && (isCurrentItem)) {
									if (this.activity.audioService.isPlaying()) {
										if (this.activity.audioService.isStreaming()) {
											this.activity.audioCacheService.setStatus(path,
													CacheItem.CacheState.STREAMING);
											cacheChanged = true;
										} else {
											this.activity.audioCacheService.setStatus(path,
													CacheItem.CacheState.PLAYING);
											cacheChanged = true;
										}
									} else if (this.activity.audioService.isPaused()) {
										this.activity.audioCacheService.setStatus(path,
												CacheItem.CacheState.PAUSED);
										cacheChanged = true;
									}
								}
							}

						}

					} else {
						// Without an audio service only the missing-file check runs.
						int count = this.activity.playlist.size();
						for (int i = 0; (i < count) && (!isCancelled()); i++) {
							AudioItem item = this.activity.playlist.getItem(i);
							if (item != null) {
								String path = item.getUri();
								if (this.activity.audioCacheService.hasItem(path)) {
									CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
									if (cacheItem.isCached()) {
										boolean fileExists = (cacheEnabled) && (this.activity.audioCacheService != null) && (path != null) && (path.length() > 0) &&
												(new File(this.activity.audioCacheService.getPath(path)).exists());

										if (!fileExists) {
											this.activity.audioCacheService.setCached(path, false);
											cacheChanged = true;
										}
									}
								}
							}
						}
					}
				}
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The adapter redraw runs on the UI thread, and only when something changed and the
			// task was not cancelled.
			if ((!isCancelled()) && (changed)) {
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Play shows unless the service is playing this screen's playlist, and pause shows exactly
		// when play is hidden.
		boolean playerPlaying = (isPlaying) && (isPlayingPlaylist());

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(galnotro.brazil.radio.R.id.play));
		}
		if (playButton != null) {
			if (playerPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(galnotro.brazil.radio.R.id.pause));
		}
		if (pauseButton != null) {
			if (playerPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(galnotro.brazil.radio.R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTitleText(String text) {
		// The text is kept in statusText, which is saved with the instance state and compared with
		// no_track by AudioServiceReceiver.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(galnotro.brazil.radio.R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio107567 activity;

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, since it compares the
				// service's playlist with the old one; a service without a playlist also counts.
				boolean isAudioServicePlaylist = (Radio107567.this.audioService != null)
						&& ((Radio107567.this.audioService.getPlaylist() == null) ||
																(Radio107567.this.audioService.getPlaylist().isSamePlaylist(Radio107567.this.playlist)));

				// Repeat mode and order carry over from the old playlist to the loaded one.
				Playlist.RepeatMode repeatMode = (Radio107567.this.playlist != null) ? Radio107567.this.playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder playbackMode = Radio107567.this.getPlaybackMode();

				Playlist newPlaylist = Radio107567_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					Radio107567.this.playlist = newPlaylist;
					Radio107567.this.playlist.setRepeatMode(repeatMode);
					Radio107567.this.playlist.setOrder(playbackMode);

					// After the sync, the list is redrawn and the result saved back through the
					// manager.
					Radio107567.this.syncServicePlaylist(Radio107567.this.playlist);
					Radio107567.this.refreshList(Radio107567.this.getListView());
					Radio107567.this.savePlaylist();

					// A service that was on the old playlist, or had none, is handed the new one
					// again after the sync.
					if (isAudioServicePlaylist) {
						Radio107567.this.audioService.setPlaylist(Radio107567.this.playlist);
						Radio107567.this.audioService.reset();
					}
					Radio107567.this.updateNowPlaying();
					// A paused service on the new playlist starts the blinking time display.
					if ((Radio107567.this.audioService != null)
							&& (Radio107567.this.isPlayingPlaylist())
							&& (Radio107567.this.audioService
									.getState() == AudioService.PlaybackState.Paused) &&
							(Radio107567.this.blinker != null)) {
						Radio107567.this.blinker.start();
					}
				}
			} else if ("galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist leads to a fresh expansion.
				Radio107567.this.expandPlaylist();
			} else if ("galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isAudioServicePlaylist = (Radio107567.this.audioService != null)
						&& ((Radio107567.this.audioService.getPlaylist() == null) ||
																(Radio107567.this.audioService.getPlaylist().isSamePlaylist(Radio107567.this.playlist)));

				Playlist.RepeatMode repeatMode = (Radio107567.this.playlist != null) ? Radio107567.this.playlist.getRepeatMode() : Playlist.RepeatMode.OFF;

				Playlist.PlaylistOrder playbackMode = Radio107567.this.getPlaybackMode();
				Playlist newPlaylist = Radio107567_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					Radio107567.this.playlist = newPlaylist;
					Radio107567.this.playlist.setRepeatMode(repeatMode);
					Radio107567.this.playlist.setOrder(playbackMode);

					Radio107567.this.syncServicePlaylist(Radio107567.this.playlist);
					Radio107567.this.refreshList(Radio107567.this.getListView());
					if (isAudioServicePlaylist) {
						Radio107567.this.audioService.setPlaylist(Radio107567.this.playlist);
						Radio107567.this.audioService.reset();
					}
				}
				// The spinner is hidden even when no playlist came back.
				Radio107567.this.hideProgress();
			} else if ("galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("galnotro.brazil.radio.Radio107567.PlaylistManager.broadcast.ERROR".equals(action))
			{
				PlaylistStatus status;

				String statusName = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a name that is not a PlaylistStatus; only ERROR_EXPANDING
					// is acted on, by hiding the spinner.
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					default:
						break;
					case ERROR_EXPANDING:
						Radio107567.this.hideProgress();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("galnotro.brazil.radio.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("galnotro.brazil.radio.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean playerPlaying = false;
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is on this screen's playlist.
			if (Radio107567.this.isPlayingPlaylist()) {
				if ("galnotro.brazil.radio.broadcast.STATE_CHANGED"
						.equals(action)) {
					String playbackState = intent.getStringExtra("galnotro.brazil.radio.extra.STATE");
					intent.getIntExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 0);

					// A missing or unknown state name makes valueOf throw.
					switch (AudioService.PlaybackState.valueOf(playbackState)) {
					case Stopped:
						// The seek bar is only looked up here, on a stop; the other handlers use
						// it once it has been found.
						if (seekBar == null) {
							 seekBar = ((SeekBar) findViewById(galnotro.brazil.radio.R.id.seekbar));
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(playerPlaying);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On a stop the title is blanked unless it already shows no_track.
						if ((statusText != null)
								&& (!statusText.equals(getString(galnotro.brazil.radio.R.string.no_track)))) {
							setTitleText("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused keeps play visible and starts the blinking time.
						updatePlayPauseButtons(playerPlaying);
						if (blinker != null)
							blinker.start();
						break;
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}

					// The rows are redrawn after every state change so they can reflect the new
					// state.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					int seekPosition;
					if ("galnotro.brazil.radio.broadcast.POSITION_CHANGED"
							.equals(action)) {
						if (seekBar != null) {
							// A missing position extra reads as 0.
							seekPosition = intent.getIntExtra(
									"galnotro.brazil.radio.extra.SEEK_POSITION", 0);
							seekBar.setProgress(seekPosition);
							setTimeText(TimeFormatter.format(seekPosition));
						} else {
								seekPosition = intent.getIntExtra(
										"galnotro.brazil.radio.extra.SEEK_POSITION", 0);
								setTimeText(TimeFormatter.format(seekPosition));
						}
					} else if ("galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String nowPlayingText = intent.getStringExtra("galnotro.brazil.radio.extra.NOW_PLAYING_TEXT");
						// An empty or missing text shows no_track; a new text while the service is
						// stopped is blanked unless the title already shows no_track.
						if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
						{
							if ((audioService != null) &&
									(audioService.getState() == AudioService.PlaybackState.Stopped) &&
									(statusText != null) &&
									(!statusText.equals(getString(galnotro.brazil.radio.R.string.no_track)))) {
								nowPlayingText = "";
							}
						}
						else {
							nowPlayingText = getString(galnotro.brazil.radio.R.string.no_track);
						}

						setTitleText(nowPlayingText);
					} else if (!"galnotro.brazil.radio.broadcast.TRACK_CHANGED".equals(action))
					{
						// TRACK_CHANGED is not acted on; an ERROR carrying a message shows that
						// message in the title.
						if ("galnotro.brazil.radio.broadcast.ERROR".equals(action)) {
							String errorMsg = intent.getStringExtra("galnotro.brazil.radio.extra.ERROR_MESSAGE");
							if (errorMsg != null)
								Radio107567.this.setTitleText(errorMsg);
						}
					}
				}
			}
		}
	}
}
