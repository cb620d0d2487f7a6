package galnotro.brazil.radio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * The playback service that the station screens bind and drive. A screen hands it a Playlist and
 * sends it play, pause, stop, previous and next intents (the actions below, read through the
 * getters); the service plays the tracks through a MediaPlayer and tells every change by broadcast
 * (category DEFAULT): STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and
 * ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PLAY = "galnotro.brazil.radio.audio.action.PLAY";
	private static final String ACTION_PAUSE = "galnotro.brazil.radio.audio.action.PAUSE";
	private static final String ACTION_STOP = "galnotro.brazil.radio.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "galnotro.brazil.radio.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "galnotro.brazil.radio.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "galnotro.brazil.radio.extra.TRACK_INDEX";

	private static final String BROADCAST_STATE_CHANGED = "galnotro.brazil.radio.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "galnotro.brazil.radio.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "galnotro.brazil.radio.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "galnotro.brazil.radio.broadcast.ERROR";
	private static final String EXTRA_STATE = "galnotro.brazil.radio.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "galnotro.brazil.radio.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "galnotro.brazil.radio.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "galnotro.brazil.radio.extra.ERROR_MESSAGE";

	// the screens' settings: PLAYLIST_MODE is a PlaylistOrder name
	private static final String PREFERENCES = "galnotro.brazil.radio.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final long POSITION_INTERVAL = 1000;

	private MediaPlayer player;
	/**
	 * Bound to the main looper, so positionUpdater runs on the main thread whichever thread posts
	 * it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;

	// While playing, sends the position once a second.
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// It reposts itself only while playing, so the loop ends on its own once the state
			// changes.
			if (state == PlaybackState.Playing) {
				Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
				send(intent);
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that hands out this service.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent may be null; a null or unknown action does nothing.
		String action = intent != null ? intent.getAction() : null;
		// -1 when the intent gives no index.
		if (ACTION_PLAY.equals(action))
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREVIOUS.equals(action)) {
			// Previous and next do nothing until a playlist has been set.
			if (playlist != null) {
				playlist.previous();
				startTrack();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				startTrack();
			}
		}
		// If the process is killed, the system does not restart the service to run the command
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Updates are removed before the player is released, so positionUpdater never asks a
		// released player for its position.
		handler.removeCallbacks(positionUpdater);
		player.release();
		super.onDestroy();
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Plays the playlist's track at index, or goes on with it when it is the paused track. An index
	// outside the list (the play button sends -1 while no track is current) plays the first track
	// in play order.
	private void play(int index) {
		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(index);
		// The same track and not stopped: only the index is updated. A paused track resumes where
		// it was; a playing or preparing one goes on untouched.
		if (item != null && AudioItem.areSame(item, currentItem) && state != PlaybackState.Stopped) {
			playlist.setCurrentIndex(index);
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		playlist.setCurrentIndex(index);
		// -1 here means the index was not taken. The advance picks a track, since startTrack does
		// nothing without a current one.
		if (playlist.getCurrentIndex() == -1)
			playlist.advance(Playlist.AdvanceMode.MANUAL);
		startTrack();
	}

	private void pause() {
		// Only a playing track pauses; one still preparing is left to start when prepared.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		if (state != PlaybackState.Stopped) {
			// reset leaves the player idle. A later play must set a data source again, which
			// startTrack does.
			player.reset();
			setState(PlaybackState.Stopped);
		}
	}

	// Prepares the playlist's current track, from its address or, for an asset, from the
	// playlist's asset folder; it starts playing once prepared (onPrepared).
	private void startTrack() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null)
			return;
		// setDataSource is only allowed on an idle player, so the previous track is cleared first.
		player.reset();
		// Sent only when the address differs, so replaying the same track after a stop sends no
		// TRACK_CHANGED.
		if (!AudioItem.areSame(item, currentItem))
			send(new Intent(BROADCAST_TRACK_CHANGED));
		currentItem = item;
		setNowPlayingText(item.getTitle().length() > 0 ? item.getTitle() : item.getUri());
		try {
			if (item.isAsset()) {
				String folder = playlist.getFolder();
				// For example folder "a" and address "b.mp3" open "a/b.mp3". With no folder the
				// address is used as it is.
				AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
				// Offset and length are passed because an asset may sit inside the packed app
				// file. The descriptor may be closed once the player has been given it.
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else
				player.setDataSource(item.getUri());
			// prepareAsync returns at once; playback starts in onPrepared.
			player.prepareAsync();
			setState(PlaybackState.Preparing);
		} catch (IOException e) {
			fail();
		} catch (IllegalArgumentException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// If the state has left Preparing (a stop or failure meanwhile), a late onPrepared starts
		// nothing.
		if (state == PlaybackState.Preparing) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	// At the end of a track the playlist moves on as its repeat mode says; past the end of the list
	// (repeat off) playback stops.
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null) {
			playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
			if (playlist.getCurrentIndex() != -1) {
				startTrack();
				return;
			}
		}
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	// The track cannot be played: the player is cleared, the state is Stopped and ERROR tells why.
	private void fail() {
		// Called from startTrack and from onError; in both, the player is reset before the new
		// state is told.
		player.reset();
		setState(PlaybackState.Stopped);
		Intent intent = new Intent(BROADCAST_ERROR);
		// nowPlayingText already holds the failing track's title or address, set by startTrack.
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, nowPlayingText));
		send(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The playlist is told before the broadcast, so a receiver asking the playlist gets the
		// new state.
		if (playlist != null)
			playlist.setPlaybackState(newState);
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		send(intent);
		// Removed first so at most one update loop runs; entering Playing restarts it at once.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing)
			handler.post(positionUpdater);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		send(intent);
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Takes up the playlist handed by setPlaylist: it is given the service's state, and with
	 * auto-play on a stopped service starts its current track.
	 */
	public void reset() {
		if (playlist == null)
			return;
		playlist.setPlaybackState(state);
		// Only a stopped service with a current track starts. A playing or paused one keeps its
		// track.
		if (autoPlay && state == PlaybackState.Stopped && playlist.getCurrentIndex() != -1)
			startTrack();
	}

	/** Whether reset() starts the playlist's current track; off at first. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** The repeat mode of the playlist being played, which decides where a track's end leads. */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
	}

	/** The playlist's play order; without a playlist, the order last chosen on a screen. */
	public Playlist.PlaylistOrder getPlaylistOrder() {
		if (playlist != null)
			return playlist.getOrder();
		String order = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PREF_PLAYLIST_MODE, null);
		// With nothing saved the order is SEQUENTIAL. A saved name that is not a PlaylistOrder
		// constant makes valueOf throw.
		return order != null ? Playlist.PlaylistOrder.valueOf(order) : Playlist.PlaylistOrder.SEQUENTIAL;
	}

	/** Releases the current track: playback stops and no track is current. */
	public void clearCurrent() {
		// Unlike stop, this runs even when already stopped and also forgets the current item, so
		// the next track started sends TRACK_CHANGED.
		player.reset();
		currentItem = null;
		setState(PlaybackState.Stopped);
		setNowPlayingText("");
	}

	public PlaybackState getState() {
		return state;
	}

	/** The track being played, paused or prepared (the last one after a stop), or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The playback position in ms, or -1 when no track is prepared. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** A track is prepared: playing or paused. */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The current track comes over the network (rather than from the app's assets). */
	public boolean isStreaming() {
		// A stopped service never counts as streaming, even though a remote currentItem is kept
		// after a stop.
		return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote();
	}
}
