/*
 * An Android list screen that shows a playlist of radio tracks, binds to an audio playback service
 * and mirrors its state in a title line, a clock, a seek bar and play/pause buttons. The playlist
 * is either built at once from resource arrays or, when those arrays mark it as expandable, loaded
 * or expanded by a playlist manager service that answers by broadcast. Each answer replaces the
 * activity's playlist, is synced into the audio service and is rebound to the list adapter.
 * onStart binds the service and registers three receivers, and onStop saves the playlist, unbinds,
 * unregisters and stops the clock loops, so each start is paired with a stop. Track details pass
 * through two dialogs: id 3 shows progress while a metadata or tag task runs, and id 2 shows the
 * result.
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
 * One onClick serves every control button and tells them apart by view id, so each button only
 * needs this activity set as its listener.
 */
public class Radio107571 extends SherlockListActivity implements View.OnClickListener {

	
	   /**
	    * Each context menu flag gates both whether onCreateContextMenu adds the entry and whether
	    * onContextItemSelected acts on it; of the four, only sharing starts enabled.
	    */
	   private boolean notificationMenuEnabled = false;
	   private boolean alarmMenuEnabled = false;
	   private boolean ringtoneMenuEnabled = false;
	   private boolean shareMenuEnabled = true; 

	   /**
	    * While false, onCreateOptionsMenu removes the share item, and no ShareActionProvider is
	    * configured.
	    */
	   private boolean shareActionEnabled = false; 
	 
		

	private static boolean debugEnabled = true;
	/**
	 * Static, so every instance shares one builder; onCreate builds it with the "list" key before
	 * applying it to the action bar.
	 */
	private static ActionBarHelper.ThemeBuilder actionBarOptions 
		= new ActionBarHelper.ThemeBuilder();

	/**
	 * -1 means not yet resolved; onCreate reads the theme color only in that case.
	 */
	int themeColor = -1;
	
	/**
	 * The activity's own playlist; it is replaced when the manager reports a load or an expansion,
	 * and it can be swapped for the service's list in onServiceConnected.
	 */
	private Playlist playlist;

	private PlaylistLoader playlistLoader;
	/**
	 * Canceled and dropped in onStop so no cache pass outlives the visible screen.
	 */
	private CacheRefreshTask refreshTask;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
	 * action is removed; showRefreshProgress relies on this to decide whether to defer.
	 */
	private MenuItem refreshItem;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean serviceBound = false;

	/**
	 * Set before bindService so a second onStart cannot bind again while the connection is
	 * pending; onStop clears it together with serviceBound.
	 */
	private boolean bindPending = false;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * When true, the next setupList with a bound service, or the next onServiceConnected, starts
	 * track 0 and clears the flag; onCreate resets it to false.
	 */
	private boolean pendingSync;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Scroll state of the list, taken in onSaveInstanceState or read back in
	 * onRestoreInstanceState, applied once in onResume and then dropped.
	 */
	private Parcelable listState;
	/**
	 * Adapter positions plus this offset give playlist indexes, both for clicks and for context
	 * menu items; with an offset of 0, row 3 is track 3.
	 */
	private int listOffset;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * While progress dialog 3 is up, trackInfoItem is the item being queried; the strings below
	 * are what dialog 2 shows, and all of them go into the saved bundle so the dialogs survive
	 * recreation.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	
	/**
	 * Views are found lazily and cached; titleView and seekBar are cleared in onStop so the next
	 * lookup finds them again.
	 */
	private ImageView backgroundImage;
	private TextView titleView;
	private TextView timeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text written to the title line, kept even when the view is missing and saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * A single Toast reused by showToast so each new message replaces the text of the same toast.
	 */
	private Toast toast = null;

	/**
	 * True when the resource arrays mark the playlist for expansion; it decides whether onRestart
	 * reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean refreshActionNeeded;

	/**
	 * Remembers a progress request made before the refresh item existed; onCreateOptionsMenu
	 * applies it once the item is found.
	 */
	private boolean startProgressWhenReady;


	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each run flips the clock between visible and invisible; with blinkVisible false the first
	 * run hides it and sets the flag, the next shows it again, which gives the paused clock its
	 * blink.
	 */
	private BlinkController blinkController = new BlinkController(
			new Runnable() {
				public void run() {
			    	if (timeView != null) {
			    		if (blinkVisible) {
			    			timeView.setVisibility(View.VISIBLE);
			    		} 
			    		else {
			    			timeView.setVisibility(View.INVISIBLE);
			    		}

			    		blinkVisible = !blinkVisible;    			
			    	}
				}
			});

	/**
	 * Reads the service position and shows it on the seek bar (when present) and on the clock,
	 * then reposts itself one second later only while the service is playing, so the loop ends by
	 * itself on pause or stop.
	 */
	private Runnable timeUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int msec = audioService.getPosition();
					// -1 means the service has no position; the clock then shows 0:00.
					if (msec != -1) {
						seekBar.setProgress(msec);
				    	String timeText = TimeFormatter.format(msec);
				    	setTime(timeText);
					}
					else {
						seekBar.setProgress(msec);
				    	setTime("0:00");  
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(timeUpdater, 1000);
					}
				}
				else {
					int msec = audioService.getPosition();
					if (msec != -1) {
				    	String timeText = TimeFormatter.format(msec);
				    	setTime(timeText);
					}
					else {
				    	setTime("0:00");  
					}

					if (audioService.isPlaying()) {
						timeView.postDelayed(timeUpdater, 1000);
					}
				}    	
			}
		}
	};


	/**
	 * Carries the service's current track and playback state into a new list pl before handing pl
	 * to the service. When the service holds a different playlist, it returns without touching the
	 * service; when the service holds none, pl is given to it directly.
	 */
	private void syncPlaylist(Playlist pl) {
		if (audioService != null && pl != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				// The comparison is against the playlist field, which callers have already set to
				// pl; an identical list skips the index lookup and only the state is copied.
				if (!serviceList.isIdentical(playlist)) {
					if (!serviceList.isSamePlaylist(pl)) {
						return;
					}

					// get currentTrackIndex from serviceList or service's current item
					int currentTrackIndex = serviceList.getCurrentIndex();
					// The stored index is trusted only if it points at the item the service is
					// actually on; for example, index 4 holding another item than the service's
					// current one triggers a fresh lookup.
					if (currentTrackIndex == -1 
						|| !AudioItem.areSame(serviceList.getItem(currentTrackIndex), 
							audioService.getCurrentItem())) 
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentTrackIndex = pl.indexOf(serviceItem);
							if (currentTrackIndex == -1) {
								// Item equality failed, so the URI is tried; an item found by
								// neither search leaves the index at -1.
								currentTrackIndex = pl.indexOfUri(serviceItem.getUri());
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}

					// make sure currentTrackIndex is in the new pl
					if (pl.isValidIndex(currentTrackIndex)) {
						pl.setCurrentIndex(currentTrackIndex);
					}
				}

				// Playback state is copied even when the lists are identical.
				pl.setPlaybackState(audioService.getState());
			}

			// now update audio service with the new pl
			audioService.setPlaylist(pl);
			audioService.reset();
		}
	}

	/**
	 * Builds the screen, wires the buttons, then either builds the playlist directly or asks the
	 * manager to load it, depending on expandability and on whether the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);    		
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			View controls = stub.inflate();
			// Nothing inflated, so the stub is hidden rather than left as an empty slot.
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView titleView = (TextView) controls.findViewById(R.id.track_title);
 
				if (titleView != null) {
					try {
						// A color string that cannot be parsed throws IllegalArgumentException,
						// and the title keeps its layout color.
						titleView.setTextColor(ColorParser.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException ex) {
						// no change
					}
				}
			}
		}

		// Each button is looked up only if not already cached and then gets this activity as its
		// click listener; a layout without the button skips it.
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
			ActionBarHelper.applyOptions(actionBar, false, actionBarOptions.build(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeColor);
		}

		ListView listView = getListView();
		// Long presses on rows now open onCreateContextMenu.
		registerForContextMenu(listView);


		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, this.getResources(), R.drawable.radio107571_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// An ARGB gray with alpha 0x7F, about half opaque, laid over the background image.
			final int frostingColor = 0x7F333333;
			backgroundFrosting.setBackgroundColor(frostingColor);
		}


		// check if we are returning from configuration change
		boolean userShowedTrackInfo = false; 
		
		// A restored bundle brings back track info, status text and the menu flags; the title line
		// is rewritten at once from the saved status text.
		if (savedInstanceState != null) {
			// bring back previous settings, otherwise current settings just loaded
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True if dialog 2 was showing or a fetch for dialog 3 was in progress before
			// recreation.
			userShowedTrackInfo = trackInfoItem != null || showingTrackInfo;
			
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

			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingSync = false;
		// Only when the manager is idle is the playlist decided afresh; otherwise its pending
		// broadcast will deliver the list.
		if (!Radio107571_PlaylistManager.isLoadingOrExpanding(this)) {
			// check if model needs to be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio107571_track_types, R.array.Radio107571_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// Otherwise a saved playlist up to one day old is requested.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || userShowedTrackInfo) {
					// refresh the playlist right away
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
				// A non-expandable playlist comes straight from the resource arrays with repeat
				// off and the current shuffle order, and the list is shown at once.
				playlist = new Playlist.PlaylistBuilder(this)
				.setFolder("Radio107571/radio_playlist_481062_522223_107571")
				.addTracks(this, R.array.Radio107571_track_files, R.array.Radio107571_track_titles, R.array.Radio107571_track_descriptions, R.array.Radio107571_track_types)
				.setSource(Playlist.PlaylistSource.AUTOMATIC)
				.setOrder(currentShuffleMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(this.getClass().getName())
				.build();
				setupList(listView);
			}
		}
		else {
			// With the manager busy, the flags come from a fresh check unless the bundle already
			// restored them.
			if (savedInstanceState == null) {
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio107571_track_types, R.array.Radio107571_track_files);
			}

			// An expansion in progress shows the spinner; it may be deferred until the menu
			// exists.
			if (Radio107571_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC); // make sure hardware volume keys affect music

		ActivityTracker.activityCreated(this);
		ActivityHelper.setUp(this);
		
	    // check display rotation
	    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
	    // The rotation is kept in displayRotation, which stays -1 when no display is returned.
	    Display display = wm.getDefaultDisplay();
	    if (display != null) {
	    	displayRotation = display.getRotation();
	    }
	}
	
	private int displayRotation = -1; 

	/**
	 * Binds the audio service once, guarded by both flags, registers the three receivers that
	 * onStop removes, then refreshes the now-playing views.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.activityStarted(this);

		ActionBar actionBar = getSupportActionBar();
		// The theme is applied again on every start, not only on creation.
		ActionBarHelper.applyTheme(actionBar, themeColor);		

		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("galnotro.brazil.radio.audio.action.START", 
					null, this, AudioService.class);
			intent.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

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
			IntentFilter filter = new IntentFilter("galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing until a service is connected and playing this playlist; on a first start
		// the later onServiceConnected call does the work.
		updateNowPlaying();
	}

	/**
	 * Only expandable playlists react: an EXPANDED status starts a fresh expansion, a SAVED one
	 * reloads a file up to one day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.activityRestarted();
			PlaylistStatus status = Radio107571_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS); 
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list scroll saved before recreation is applied once, then cleared so later resumes
		// keep the user's scroll.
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

		// Persists the list scroll and the current track so setupList can restore them.
		savePosition();

		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A save is queued only when the manager is not already saving or expanding.
		if (playlistExpandable && !Radio107571_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// The bind flags are cleared together so the next onStart binds again. A bind still
		// pending, or one whose service disconnected, is released as well.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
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

		// Clearing titleView makes the next updateNowPlaying write the title again, since it only
		// does so when the view is not cached.
		titleView = null;
		seekBar = null;

		// The clock's updates and blinking stop with the screen. The rebind in onStart starts them
		// again through onServiceConnected.
		blinkController.stop();
		if (timeView != null) {
			timeView.removeCallbacks(timeUpdater);
			timeView.setVisibility(View.VISIBLE);
		}

		// Also clears any deferred progress request.
		hideRefreshProgress();

		ActivityTracker.activityStopped(this);
	}

	/**
	 * Stops a pending track info fetch, drops the service reference and releases the background
	 * drawables so the image is not held after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.activityDestroyed(this);

		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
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
		// Marks that this teardown is a configuration change; onPause clears the flag again.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The list state is kept both in the bundle and in the field; the dialog scroll offset is read
	 * only while dialog 2 is on screen, so otherwise the last stored offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The parcel is only stored here and applied in onResume.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * The row position plus listOffset gives the track; for example, offset 0 and row 2 plays
	 * track 2, and a negative result is ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int realPosition = listOffset + position;
		if (realPosition >= 0) {
			playTrack(realPosition);
		}

		super.onListItemClick(l, v, position, id);
	}

	
	/**
	 * Background pass that reconciles each cache entry with the playlist and with what the service
	 * is playing, returning whether any row needs redrawing; onPostExecute refreshes the adapter
	 * unless the task was canceled.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Radio107571 radio;

		   
		@Override
		protected void onPostExecute(Object result) {
			Boolean invalidate = (Boolean) result;
			if (!isCancelled()) {
				if (invalidate) {
					BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] args) {
			boolean invalidate = false;

			// Without both a playlist and a cache service the pass changes nothing and returns
			// false.
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (radio.audioService != null) {
					// Only when the service plays this playlist is its current item used;
					// otherwise items are compared against AudioItem.empty().
					boolean playingCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

					AudioItem playingItem = playingCurrentPlaylist
							? radio.audioService.getCurrentItem() : AudioItem.empty();

					int count = radio.playlist.size();
					for (int n = 0; n < count; n++) {
						// Cancellation is checked before each item, so cancel(true) in onStop ends
						// the loop early.
						if (isCancelled()) {
							break;
						}
						else {
							AudioItem item = radio.playlist.getItem(n);
							if (item != null) {
								String rawUri = item.getUri();

								boolean isCurrentTrack = item.isSameAs(playingItem);
								if (radio.audioCacheService.hasItem(rawUri)) {
									CacheItem cacheItem = radio.audioCacheService.getItem(rawUri);
									// A stale entry keeps its file only if caching is enabled
									// and the file is really on disk; otherwise its cached flag
									// is cleared.
									if (cacheItem.isCached()) {
										boolean keepFile = cacheEnabled;
										if (keepFile) {
											// check if file actually exists
											keepFile = rawUri != null && rawUri.length() > 0
													&& new File(radio.audioCacheService.getPath(rawUri)).exists();
										}

										if (!keepFile) {
											radio.audioCacheService.setCached(rawUri, false);
											invalidate = true;
										}
									}
									CacheItem.CacheState state = cacheItem.getState();
									// Auto-download starts queued items only if they are
									// downloadable and not live streams.
									if (autoDownload && state == CacheItem.CacheState.QUEUED) {
										if (item.isDownloadable() && !item.getTrackType().isStream()) {
											radio.audioCacheService.download(item.getUri(), false, false);
										}
									}
									else if (state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING) 
									{
										if (!playingCurrentPlaylist || !isCurrentTrack) {
											radio.audioCacheService.setStatus(rawUri, CacheItem.CacheState.STOPPED);
											invalidate = true;
										}
									}
								}

								// The service's current track then gets STREAMING, PLAYING or
								// PAUSED from the service itself, so in that example track 5
								// becomes PLAYING and invalidate is true.
								if (playingCurrentPlaylist && isCurrentTrack) {
									if (radio.audioService.isPlaying()) {
										if (radio.audioService.isStreaming()) {
											radio.audioCacheService.setStatus(rawUri, CacheItem.CacheState.STREAMING);
											invalidate = true;
										}
										else {
											radio.audioCacheService.setStatus(rawUri, CacheItem.CacheState.PLAYING);
											invalidate = true;
										}
									}
									else if (radio.audioService.isPaused()) {
										radio.audioCacheService.setStatus(rawUri, CacheItem.CacheState.PAUSED);
										invalidate = true;
									}
								}
							}
						}
					}
				}
				else {
					// not connected to an audio service
					// just update caching status of stale items
					int count = radio.playlist.size();
					for (int n = 0; n < count; n++) {
						if (isCancelled()) {
							break;
						}
						else {
							AudioItem item = radio.playlist.getItem(n);
							if (item != null) {
								String rawUri = item.getUri();

								if (radio.audioCacheService.hasItem(rawUri)) {
									CacheItem cacheItem = radio.audioCacheService.getItem(rawUri);
									if (cacheItem.isCached()) {
										boolean keepFile = cacheEnabled;
										if (keepFile) {
											// check if file actually exists
											keepFile = rawUri != null && rawUri.length() > 0
													&& new File(radio.audioCacheService.getPath(rawUri)).exists();
										}

										if (!keepFile) {
											radio.audioCacheService.setCached(rawUri, false);
											invalidate = true;
										}
									}
								}
							}
						}
					}
				}
			}

			// The boxed result reaches onPostExecute, which casts it back to Boolean.
			return new Boolean(invalidate);
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Builds an empty playlist carrying folder, order, repeat mode and owner, publishes it through
	 * the manager's static setter, and starts the EXPAND action with the resource array ids and
	 * the file name; the filled list returns as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("galnotro.brazil.radio.Radio107571.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Radio107571_PlaylistManager.class);

		Playlist pl = new Playlist.PlaylistBuilder(this)
		.setFolder("Radio107571/radio_playlist_481062_522223_107571")
		.setSource(Playlist.PlaylistSource.AUTOMATIC)
		.setOrder(currentShuffleMode())
		.setRepeatMode(Playlist.RepeatMode.OFF)
		.setOwner(this.getClass().getName())
		.build();
		if (pl != null) {
			Radio107571_PlaylistManager.setCurrentPlaylist(pl);

			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107571_track_files);
			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107571_track_titles);
			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107571_track_descriptions);
			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107571_track_types);
			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107571_playlist.json");
			intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			// The spinner stays until the expanded or error broadcast calls hideRefreshProgress.
			showRefreshProgress();
		}
		else {
			// A failed build shows a toast and falls back to showing the current list.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			setupList(listView); // in case of error, try to show list as is
		}
	}

	/**
	 * Creates the adapter the first time and otherwise swaps the playlist into the existing one,
	 * then restores the scroll saved by savePosition.
	 */
	private void setupList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter 
				= new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio107571);
				setListAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);	
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				// Missing keys default to row 0 with no shift, so a first run starts at the top.
				getListView().setSelectionFromTop(index, top);
			}

			if (pendingSync && playlist != null && audioService != null) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused on another playlist: a service paused on another
				// playlist starts track 0, while one paused on this playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(0);
				}

				pendingSync = false;
			}
		}
	}

	/**
	 * Restarts playback at a playlist index: the service gets the list, is reset with auto-play
	 * off, and receives a play intent carrying the index.
	 */
	private void playTrack(int index) {
		// restart audio at the specified track
		if (playlist != null) {
			playlist.setCurrentIndex(index);	
		}

		// The adapter must be set before this runs, which setupList does; an item the adapter
		// cannot provide starts nothing.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.reset(); // set state to Stopped
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX", index);
				startService(intent);
				
				// Cleared so updateNowPlaying writes the new title instead of keeping the old one.
				titleView = null;

				if (serviceBound) {
					updateNowPlaying();
				}
				else {
					// Without a bound service, the play intent itself is used to bind, and
					// onServiceConnected refreshes the views.
					bindPending = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	/**
	 * Applies the repeat mode to the service and to the playlist, stores its name under
	 * REPEAT_MODE, and shows a toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}	

	/**
	 * Sets the order on the activity's list and on the service's list, which may be the same
	 * object, and stores its name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String message) {
		if (playlist != null) {
			playlist.setOrder(shuffleMode);	
		}

		Playlist pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}

		if (pl != null) {
			pl.setOrder(shuffleMode);
		}

		SharedPreferences prefs = getSharedPreferences("galnotro.brazil.radio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The playlist's order wins, then the service's order, and SEQUENTIAL applies when neither
	 * exists.
	 */
	private Playlist.PlaylistOrder currentShuffleMode() {
		Playlist.PlaylistOrder result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.getOrder(); // current mode
			}
			else if (audioService != null) {
				result = audioService.getPlaylistOrder();
			}
			else {
				result = Playlist.PlaylistOrder.SEQUENTIAL; // default
			}
		}

		return result;
	}

	/**
	 * Stores the first visible row and how far its top is shifted; a list with no children stores
	 * 0. With a playlist, it also stores the player state and the current index.
	 */
	private void savePosition() {
		int index = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		// For example, row 7 scrolled up by 20 pixels stores index 7 and top -20, which setupList
		// feeds back to setSelectionFromTop.
		int top = (firstView == null) ? 0 : firstView.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}	
	}
	
	/**
	 * Inflates the list menu and then the default menu; share stays only when the share action is
	 * enabled, refresh stays only when refreshActionNeeded, and a deferred progress request is
	 * applied now that the refresh item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// add share action 
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share); // remove regular share menu item			
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// add refresh action 
		if (refreshActionNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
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
	 * The shuffle cases leave handled false, so they also pass on to ActionBarHelper and super;
	 * the repeat cases count as handled only with a playlist, and the return chain stops at the
	 * first true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll is saved first so setupList can restore it after the expanded list
			// arrives.
			savePosition();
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
			// Always answers with a toast and never scrolls.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		return handled || ActionBarHelper.handleOptionsItem(this, item) 
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service holds the same playlist as the activity, as judged by
	 * isSamePlaylist.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(servicePlaylist)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Each entry's item id is the adapter position and its group names the action;
	 * onContextItemSelected adds listOffset back, so both methods must use the same group numbers.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		final int RINGTONE_GROUP = 1;
		final int NOTIFICATION_GROUP = 2;
		final int ALARM_GROUP = 3;
		final int SHARE_GROUP = 4;
		final int INFO_GROUP = 6;
		int audioItemIndex = 0;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		audioItemIndex = info.position + listOffset;
		// An index outside the playlist gets no menu entries at all.
		if (playlist != null && playlist.isValidIndex(audioItemIndex)) {
			AudioItem audioItem = playlist.getItem(audioItemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(INFO_GROUP, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtone entries also require isPhoneDevice.
			if (ringtoneMenuEnabled && isPhoneDevice()) {
				menu.add(RINGTONE_GROUP, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_GROUP, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(ALARM_GROUP, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(SHARE_GROUP, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Maps the clicked entry back to a playlist index and performs the action named by its group;
	 * the group constants must match those used in onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		final int RINGTONE_GROUP = 1;
		final int NOTIFICATION_GROUP = 2;
		final int ALARM_GROUP = 3;
		final int SHARE_GROUP = 4;
		final int INFO_GROUP = 6;
		final int DOWNLOAD_GROUP = 11;
		final int QUEUE_GROUP = 12;
		final int CANCEL_GROUP = 13;
		final int PLAY_GROUP = 14;
		final int PLAY_NOW_GROUP = 15;
		final int PAUSE_GROUP = 16;
		final int STOP_GROUP = 17;
		final int RESET_GROUP = 18;
		final int PURGE_GROUP = 19;

		boolean handled = false;

		int index = item.getItemId();
		// An item id of -1 carries no row, so the click goes straight to super.
		if (index != -1) {
			index += listOffset;
			switch (item.getGroupId()) {
			case INFO_GROUP: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getTrackType().isStream();
						trackInfoItem = audioItem; 
						// trackInfoItem must be set before showDialog(3), since onPrepareDialog
						// for id 3 reads it to choose the fetch.
						showDialog(3); // async
					}
				}
				handled = true;
				break;
			}
			// Downloads only downloadable non-stream items, through the bound cache service if
			// present, otherwise through a DOWNLOAD intent with AUTOPLAY true; the bound call
			// passes true as its third argument where the queue case passes false.
			case DOWNLOAD_GROUP: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()) {
						boolean isLiveStream = audioItem.getTrackType().isStream();
						if (!isLiveStream) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, true);
							}
							else {
								Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
			}
			case QUEUE_GROUP: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()) {
						boolean isLiveStream = audioItem.getTrackType().isStream();
						if (!isLiveStream) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, false);
							}
							else {
								Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("galnotro.brazil.radio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
			}
			// Canceling needs the bound cache service; without it nothing happens.
			case CANCEL_GROUP: {
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				handled = true;
				break;
			}
			case PLAY_GROUP: {
				playTrack(index);
				handled = true;
				break;
			}
			case PLAY_NOW_GROUP: {
				playTrack(index);
				handled = true;
				break;
			}
			// Stop and pause act only on the row that is the current track of the playlist the
			// service is playing.
			case STOP_GROUP: {
				if (audioService != null
						&& playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isPlayingPlaylist = (playlist.isSamePlaylist(servicePlaylist)
							&& playlist.isCurrentIndex(index));
					if (isPlayingPlaylist) {
						audioService.reset();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				handled = true;
				break;
			}
			case PAUSE_GROUP: {
				if (audioService != null
						&& playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isPlayingPlaylist = (playlist.isSamePlaylist(servicePlaylist)
							&& playlist.isCurrentIndex(index));
					if (isPlayingPlaylist) {
						audioService.reset(); // sets state to Stopped
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				handled = true;
				break;
			}

			// The playing row is also cleared from the service; any row with a cache service gets
			// priority 0, and the list is redrawn only if something changed.
			case RESET_GROUP: {
				if (audioService != null
						&& playlist != null) {
					boolean changed = false;
					Playlist servicePlaylist = audioService.getPlaylist();

					boolean isPlayingPlaylist = (playlist.isSamePlaylist(servicePlaylist)
							&& playlist.isCurrentIndex(index));
					if (isPlayingPlaylist) {
						audioService.reset(); // sets state to Stopped
						audioService.setAutoPlay(false);
						audioService.clearCurrent();
						if (audioCacheService != null) {
							audioCacheService.setPriority(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setPriority(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			}
			// Deletes the cached file through the bound service or, without one, through a DELETE
			// intent.
			case PURGE_GROUP: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.getUri());
						}
						else {
							Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("galnotro.brazil.radio.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}

				handled = true;
				break;
			}
			// The enable flags are checked again, so a disabled sound type does nothing even if
			// its group arrives.
			case RINGTONE_GROUP: {
				if (ringtoneMenuEnabled) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			}
			case NOTIFICATION_GROUP: {
				if (notificationMenuEnabled) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			}
			case ALARM_GROUP: {
				if (alarmMenuEnabled) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			}
			case SHARE_GROUP: {
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// An item with no title or URI yields empty text, which falls back to
							// "listening to" with the app name.
							String text = getShareText(audioItem);
							if (text.length() == 0) {
								String themeName = ActionBarHelper.getAppName(this, themeColor);
								text = getString(R.string.listening_to, themeName);
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			}
			default: {
				// Unknown groups return super's answer directly.
				return super.onContextItemSelected(item);
			}
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Id 2 inflates the track info view and keeps it in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; id 3 is the progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0: {
			dialog = DialogFactory.create(this);
			break;
		}

		case 2: { // track info dialog
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {		 
					// OK and cancel both clear the flag, so a later save or prepare no longer
					// treats the dialog as open.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		}

		case 3: { // getting extended track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						// Removing the dialog makes the next showDialog(3) build a fresh one, so
						// onPrepareDialog runs again and starts a new fetch.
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

	/**
	 * Id 2 fills the info view from the trackInfo fields; id 3 starts the fetch chosen by the
	 * item's type, whose listener closes dialog 3 and opens dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: {
			// Runs only while the flag is set, which each fetch listener sets before calling
			// showDialog(2).
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = null;
				View textLine = null;
				View textCaption = null;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the "no title" string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each optional field has a heading, a line and a text view, shown or hidden
				// together; an empty artist, for example, sets all three to GONE.
				textCaption = trackInfoView.findViewById(R.id.artist_heading);
				textLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (textCaption != null) {
						textCaption.setVisibility(View.VISIBLE);
					}

					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}

				}
				else {
					if (textCaption != null) {
						textCaption.setVisibility(View.GONE);
					}

					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textCaption = trackInfoView.findViewById(R.id.album_heading);
				textLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (textCaption != null) {
						textCaption.setVisibility(View.VISIBLE);
					}

					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textCaption != null) {
						textCaption.setVisibility(View.GONE);
					}

					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textCaption = trackInfoView.findViewById(R.id.year_heading);
				textLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (textCaption != null) {
						textCaption.setVisibility(View.VISIBLE);
					}

					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}

				}
				else {
					if (textCaption != null) {
						textCaption.setVisibility(View.GONE);
					}

					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textCaption = trackInfoView.findViewById(R.id.shoutcast_heading);
				textLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (textCaption != null) {
						textCaption.setVisibility(View.VISIBLE);
					}

					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}

				}
				else {
					if (textCaption != null) {
						textCaption.setVisibility(View.GONE);
					}

					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textCaption = trackInfoView.findViewById(R.id.description_heading);
				textLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (textCaption != null) {
						textCaption.setVisibility(View.VISIBLE);
					}

					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// restore the scroll position once the text has been laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (textCaption != null) {
						textCaption.setVisibility(View.GONE);
					}

					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}

		// Streams query SHOUTcast metadata by URI, assets are read through a file descriptor, and
		// other items are read from their URI; each path stores its task in trackInfoTask so
		// cancel can stop it.
		case 3: {
			if (trackInfoItem != null) {
				if (trackInfoItem.getTrackType().isStream()) {
					// stream metadata (SHOUTcast)
					final AudioItem item = trackInfoItem;
					trackInfoItem = item;

					MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
						public void onMetadataLoaded(final ShoutcastMetadata metadata) {
							removeDialog(3);

							trackInfoItem = null;
							// Null or empty metadata leaves only the item title and a blank
							// SHOUTcast block.
							if (metadata != null && metadata != ShoutcastMetadata.empty()) {
								String newline = System.getProperty("line.separator");
								if (metadata.getSongTitle().length() > 0) {
									// A station "Radio X" playing "Song" gets the title "Radio X",
									// a blank line and then "Song", joined with the system line
									// separator.
									trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
								}
								else {
									trackInfoTitle = item.getTitle();	
								}

								StringBuilder builder = new StringBuilder();
								String status = "";
								// A nonzero status counts as online.
								if (metadata.getStatus() != 0) {
									status = getString(R.string.metadata_status_online);
								}
								else {
									status = getString(R.string.metadata_status_offline);
								}

								// Builds one line each for status, current and unique listeners,
								// peak listeners, maximum listeners and bitrate.
								builder.append(status).append(newline)
								.append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
								.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(newline)
								.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(newline)
								.append(getString(R.string.metadata_bitrate, metadata.getBitrate()));

								trackInfoShoutcast = builder.toString();
							}
							else {
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}

							// Stream info has no artist, album or year, so those rows are hidden
							// in dialog 2.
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

					MetadataTask task = new MetadataTask(listener);
					trackInfoTask = task;

					String uri = item.getUri();
					task.execute(uri);
				}
				else {
					final AudioItem item = trackInfoItem;
					trackInfoItem = item;

					TrackInfoListener listener = new TrackInfoListener() {
						public void onTrackInfoLoaded(TrackInfo trackInfo) {
							removeDialog(3);

							trackInfoItem = null;
							trackInfoTitle = item.getTitle();
							// Without tags, artist, album and year are blanked and their rows
							// hidden.
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.getArtist();
								trackInfoAlbum = trackInfo.getAlbum();
								trackInfoYear = trackInfo.getYear();
							}
							else {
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
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							String filename = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							// The asset path prefixes the playlist folder when there is one;
							// folder "a" and file "b.mp3" give "a/b.mp3", and no folder leaves
							// "b.mp3".
							String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;

							AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
							task.execute(descriptor);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								// On an open failure, dialog 2 still appears with the title and
								// description only; the work is posted so it runs after this
								// preparation returns.
								handler.post(new Runnable() {
									public void run() {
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
					}
					else {
						FileTrackInfoTask task = new FileTrackInfoTask(listener);
						trackInfoTask = task;

						task.execute(item.getUri());
					}
				}
			}	
			else {
				// Without an item there is nothing to fetch, so the progress dialog is removed in
				// a posted step and a toast is shown.
				if (handler != null) {
					handler.post (new Runnable() {
						public void run() {
								removeDialog(3);
								Toast.makeText(Radio107571.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}

			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns false only when the telephony service reports PHONE_TYPE_NONE; a missing telephony
	 * service counts as a phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (null == telephonyManager 
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) 
		{
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Recognises both ringtone service broadcasts but takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("galnotro.brazil.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("galnotro.brazil.radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's answers: a loaded or expanded list replaces the activity's list, keeps
	 * the old repeat and shuffle settings, is synced into the service and shown, and a missing
	 * saved list triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when the service has no list or holds
				// the list about to be replaced.
				boolean wasPlayingPlaylist = (audioService != null 
						&& (audioService.getPlaylist() == null 
								|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder shuffleMode = currentShuffleMode();

				Playlist pl = Radio107571_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.setRepeatMode(repeatMode);
					playlist.setOrder(shuffleMode); 

					syncPlaylist(playlist);
					setupList(getListView());
					// After a load the list is saved again; after an expansion it is not, since
					// expandPlaylist already passed SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.reset();
					}

					updateNowPlaying();
					if (audioService != null 
							&& isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) 
					{
						// A paused service sets the clock blinking again after the reload.
						if (blinkController != null) {
							blinkController.start();
						}
					}

				}

			}
			else if ("galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no backup playlist, so force a refresh
				expandPlaylist();
			}
			else if ("galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as for a load, followed by hiding the spinner even if no list
				// arrived.
				boolean wasPlayingPlaylist = (audioService != null 
						&& (audioService.getPlaylist() == null 
								|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder shuffleMode = currentShuffleMode();

				Playlist pl = Radio107571_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.setRepeatMode(repeatMode);
					playlist.setOrder(shuffleMode);

					syncPlaylist(playlist);
					setupList(getListView());
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.reset();
					}
				}

				hideRefreshProgress();
			}
			else if ("galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("galnotro.brazil.radio.Radio107571.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status = null;
				String statusName = intent.getStringExtra("galnotro.brazil.radio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus; only ERROR_EXPANDING changes the screen.
					status = PlaylistStatus.valueOf(statusName);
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

	/**
	 * Receives broadcasts without acting on them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio107571 radio;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so
	 * another list's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("galnotro.brazil.radio.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("galnotro.brazil.radio.extra.STATE");
					intent.getIntExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 0);

					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					// Preparing shows the now-playing text, switches to the pause button, stops
					// any blink with the clock visible, and resets the position to 0:00.
					case Preparing: 
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						if (blinkController != null) {
							if (timeView != null) {
								blinkController.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTime("0:00");
						break;
					case Stopped: 
						// The seek bar is looked up again because onStop clears the cached
						// reference.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTime("0:00");
						updatePlayButtons(false);
						if (blinkController != null) {
							if (timeView != null) {
								blinkController.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						// A real status such as "Song A" is blanked on stop, while the "no track"
						// text is kept as it is.
						if (statusText != null 
								&& !statusText.equals(getString(R.string.no_track))) 
						{
							statusText = "";
							setTrackTitle(statusText);
						}
						break;
					case Playing: 
						updateNowPlaying();
						updatePlayButtons(true);
						if (blinkController != null) {
							if (timeView != null) {
								blinkController.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused shows the play button and starts the clock blinking.
					case Paused: 
						updatePlayButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					default:
						break;
					}

					// Rows are redrawn after every state change so each row's playback mark
					// follows the service.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("galnotro.brazil.radio.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is in milliseconds, defaults to 0 and is shown on the seek
						// bar when present and always on the clock.
						int position = intent.getIntExtra("galnotro.brazil.radio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setTime(timeText);
					}
					else {
						int position = intent.getIntExtra("galnotro.brazil.radio.extra.SEEK_POSITION", 0);
						String timeText = TimeFormatter.format(position);
						setTime(timeText);
					}
				}
				else if ("galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("galnotro.brazil.radio.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the "no track" string; a stopped service with a real
					// status gets a blank title instead of the new text.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);	
					}
					else if (audioService != null 
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null 
							&& !statusText.equals(getString(R.string.no_track))) 
					{
						nowPlaying = "";
					}

					setTrackTitle(nowPlaying);						
				}
				else if ("galnotro.brazil.radio.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing required here yet
				}
				else if ("galnotro.brazil.radio.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("galnotro.brazil.radio.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * On connect, the activity takes the service, refreshes the views, resumes the blink if paused
	 * on this playlist, and then settles which playlist both sides use.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).getService();
			serviceBound = true;
			updateNowPlaying();

			if (audioService != null 
					&& isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				// A service already holding this same non-empty list wins, and the activity
				// adopts it. A service with none is given this activity's list.
				if (pl != null && pl.size() != 0) {
					if (playlist.matchesSource(pl)) {
						// update in-memory play list reference
						playlist = pl;

						// After adopting the service's list, the service is reset with auto-play
						// off and the adapter shows the adopted list.
						audioService.reset();
						audioService.setAutoPlay(false);

						// update adapter too
						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				}		
				else {
					// just initialize audioService's playlist
					audioService.setPlaylist(playlist);
					audioService.reset();
					audioService.setAutoPlay(false);
				}

				// A deferred start from pendingSync plays track 0 once the service is known.
				if (pendingSync) {
					playTrack(0);
					pendingSync = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only serviceBound is cleared; bindPending stays set, so onStop still unbinds.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at this station's cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheServiceBound = true;
			audioCacheService.switchCacheFile("Radio107571_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The play button shows unless this playlist is playing and the caller says it is playing; the
	 * pause button is the opposite, so when both exist exactly one is visible.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlayingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Prefers the service's now-playing text with a remote URI appended, then the playlist's
	 * current item through getShareText, and falls back to "listening to" with the app name.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasTrack()) {
			String playingText = audioService.getNowPlayingText();
			if (playingText != null && playingText.length() > 0) {
				if (!playingText.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, playingText);
				}
			}

			AudioItem playingItem = audioService.getCurrentItem();
			if (playingItem != null && playingItem.isRemote()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += playingItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem audioItem = playlist.getCurrentItem();
			text = getShareText(audioItem);
		}

		if (text.length() == 0) {
			String themeName = ActionBarHelper.getAppName(this, themeColor);
			text = getString(R.string.listening_to, themeName);
		}

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		return shareIntent;
	}

	/**
	 * Builds "Title (album, artist, year)" from the fields that are present and appends the URI
	 * for remote items; for example, title "Song", no album, artist "Band" and year "1999" give
	 * "Song (Band, 1999)". An empty title uses the URI alone with no extras, and empty text
	 * returns "".
	 */
	private String getShareText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			// builds something like "Title (album, artist, year)"
			text = audioItem.getTitle();
			if (text == null || text.length() <= 0) {
				String url = audioItem.getUri();
				if (url != null && url.length() > 0) {
					text = audioItem.getUri();
				}
				else {
					text = "";
				}
			}
			else {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					text += " (";

					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}

						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasArtist) {
						text += artist;

						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}

					text += ")";
				}

				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.getUri();
				}
			}
		}

		// Non-empty text is wrapped in the "listening to" string.
		String result = (text.length() > 0) ? getString(R.string.listening_to, text) : "";
		return result;
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the activity's list to the service, resets it and starts the play action
			// at the playlist's current index, or at 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.reset();

					Intent intent = new Intent(audioService.getPlayAction(), null, Radio107571.this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Radio107571.this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Radio107571.this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go through it;
				// otherwise only the local cursor moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Radio107571.this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Radio107571.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();  
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Radio107571.this, audioService.getClass()));
				}
				else if (playlist != null) {
					// just update the list
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Radio107571.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();    		
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// The shuffle box flips between sequential and shuffle and confirms the change
				// with a toast.
				if (currentShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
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

	/**
	 * Without a refresh item yet, the request is only remembered, and onCreateOptionsMenu shows it
	 * later.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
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
	 * Updates the title only when titleView is not cached, shows the current position or 0:00,
	 * restarts the one-second clock loop while playing, and sets the buttons.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					String nowPlaying = audioService.getNowPlayingText();
					setTrackTitle(nowPlaying);
				}

				int position = audioService.getPosition();
				if (position != -1) {
					String timeText = TimeFormatter.format(position);
					setTime(timeText);
				}
				else {
					setTime("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeView != null) {
						// A pending update is dropped first, so only one loop runs.
						timeView.removeCallbacks(timeUpdater);
						timeView.postDelayed(timeUpdater, 1000);
					}
				}
			}
			else {
				setTime("0:00");
			}

			boolean playing = audioService.isPlaying();
			updatePlayButtons(playing);
		}
	}

	/**
	 * Asks the manager to load the saved file if it is no older than the given age; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxFileAgeMillis) {
		Intent intent = new Intent("galnotro.brazil.radio.Radio107571.PlaylistManager.action.LOAD", 
				null, this, Radio107571_PlaylistManager.class);

		intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107571_playlist.json");
		intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("galnotro.brazil.radio.Radio107571.PlaylistManager.action.SAVE", 
				null, this, Radio107571_PlaylistManager.class);
		intent.putExtra("galnotro.brazil.radio.PlaylistManager.extra.FILENAME", "Radio107571_playlist.json");
		// The intent carries only the file name, so the list is published through the static
		// setter before the service starts.
		Radio107571_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);	
	}

	/**
	 * A layout without a clock view makes this a no-op.
	 */
	private void setTime(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}

		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid item, a non-stream track
	 * and, for ringtones, a phone device; each failure shows a toast and returns, and success
	 * starts SetRingtoneService with the item, folder and type.
	 */
	private void setAsSound(final int itemIndex, final int soundType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(itemIndex)) {
				audioItem = playlist.getItem(itemIndex);	
			}
			if (audioItem != null) {
				if (audioItem.getTrackType().isStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}
				else {
					if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
			
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("galnotro.brazil.radio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("galnotro.brazil.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);						
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String result = "";
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return result;
	}

}
