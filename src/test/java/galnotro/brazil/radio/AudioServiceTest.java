/*
 * Drives AudioService the way the station screens do, with ShadowMediaPlayer standing in for the
 * player. setUp gives three URLs a length and a prepare delay and makes the fourth fail on load.
 * It then binds the service, records every broadcast it sends in one shared list, and hands it a
 * three-track playlist. Each test sends start intents through send and advances the main looper
 * clock with idle so that preparing, track end and scheduled errors take place. It then reads the
 * STATE_CHANGED sequence from states() and the newest broadcast of a kind from last(), clearing
 * the list to look only at later events.
 */
package galnotro.brazil.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService bound and driven as the station screens do it; the player is ShadowMediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Only the first three URLs get MediaInfo in setUp; the fourth gets an IOException, so any
	 * track using it fails when its data source is set.
	 */
	private static final String[] URLS = { "http://localhost:18056/a.mp3", "http://localhost:18056/b.mp3",
			"http://localhost:18056/c.mp3", "http://localhost:18056/broken.mp3" };
	/**
	 * Track length in milliseconds; with PREPARATION it sets how far the clock must move to reach
	 * Playing (300) or a track's end (300 + 5000).
	 */
	private static final int DURATION = 5000;
	private static final int PREPARATION = 300;
	/**
	 * The only action whose STATE extras states() collects.
	 */
	private static final String STATE_CHANGED = "galnotro.brazil.radio.broadcast.STATE_CHANGED";

	private Application app;
	private AudioService service;
	private Playlist playlist;
	/**
	 * Every intent the receiver got, in arrival order; tests clear it so states() and last() see
	 * only later broadcasts.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 3; i++)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[i]), new MediaInfo(DURATION, PREPARATION));
		ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[3]), new IOException("unreachable"));

		// bind as the screens do: action START, PLAYER_TYPE 3
		Intent bind = new Intent("galnotro.brazil.radio.audio.action.START", null, app, AudioService.class);
		bind.putExtra("galnotro.brazil.radio.extra.PLAYER_TYPE", 3);
		// The service is created directly, and its onBind binder is registered with the shadow
		// application, so bindService below hands that binder to the connection; without this
		// registration the service field would stay null.
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), created.onBind(bind));
		app.bindService(bind, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Every helper and test reaches the service through this field, set once the
				// posted connection callback runs.
				service = (AudioService) ((ServiceBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		for (String action : Arrays.asList(STATE_CHANGED, "galnotro.brazil.radio.broadcast.POSITION_CHANGED",
				"galnotro.brazil.radio.broadcast.NOW_PLAYING_TEXT_CHANGED", "galnotro.brazil.radio.broadcast.TRACK_CHANGED",
				"galnotro.brazil.radio.broadcast.ERROR"))
			filter.addAction(action);
		// Broadcasts that carry the default category only match a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// Runs the posted bind callback so the service field is set before handOver uses it.
		idle(0);
		// Clearing them makes getNextStartedService in send return the intent just sent, not the
		// bind intent.
		shadowOf(app).clearStartedServices(); // Robolectric records the bind intent among them

		handOver(URLS[0], URLS[1], URLS[2]);
	}

	// a playlist of these tracks (titled Song A, B, ...) handed to the service as the screens do
	private void handOver(String... urls) {
		String[] titles = new String[urls.length];
		String[] types = new String[urls.length];
		for (int i = 0; i < urls.length; i++) {
			// The index picks the letter: 0 gives Song A, 1 gives Song B.
			titles[i] = "Song " + (char) ('A' + i);
			types[i] = "file";
		}
		// No descriptions are passed, and every track is typed file.
		playlist = new Playlist.PlaylistBuilder("Radio107556", "Radio107556").addTracks(urls, titles, new String[0], types).build();
		service.setPlaylist(playlist);
		// The reset comes after the new playlist, and autoplay is switched off, so nothing plays
		// until a play intent is sent.
		service.reset();
		service.setAutoPlay(false);
	}

	private void idle(long millis) {
		// Moves the shadow clock forward and runs every task due by then; idle(0) runs only what
		// is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// startService as the screens send it; Robolectric only records it, so it is handed on here
	private void send(String action, int track) {
		Intent intent = new Intent(action, null, app, service.getClass());
		// A negative track leaves the TRACK_INDEX extra out entirely.
		if (track >= 0)
			intent.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX", track);
		app.startService(intent);
		// The recorded intent is popped and handed to onStartCommand (flags 0, start id 1); the
		// idle then runs whatever the service posted.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		idle(0);
	}

	// the STATE extras of the STATE_CHANGED broadcasts received so far
	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if (STATE_CHANGED.equals(intent.getAction()))
				states.add(intent.getStringExtra("galnotro.brazil.radio.extra.STATE"));
		}
		return states;
	}

	/**
	 * Returns the newest broadcast whose action ends in the given suffix, or null if none arrived
	 * since the last clear.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals("galnotro.brazil.radio.broadcast." + action))
				found = intent;
		}
		return found;
	}

	@Test
	public void playsPausesResumesAndStopsATrack() {
		// Track 1 is Song B; since preparing takes 300 ms, only Preparing has been broadcast when
		// send returns.
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Preparing"), states());
		assertEquals("Song B", service.getNowPlayingText());
		assertEquals("Song B", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("galnotro.brazil.radio.extra.NOW_PLAYING_TEXT"));
		assertTrue(last("TRACK_CHANGED") != null);
		assertEquals(-1, service.getPosition());

		// 300 ms prepare then about 1500 ms of play; the position window of 900 to 1600 accepts
		// position broadcasts sent up to about 600 ms before the clock stops.
		idle(PREPARATION + 1500);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(AudioService.PlaybackState.Playing, playlist.getPlayerState());
		int position = last("POSITION_CHANGED").getIntExtra("galnotro.brazil.radio.extra.SEEK_POSITION", -1);
		assertTrue("position " + position, position >= 900 && position <= 1600);

		// Cleared so the state list starts at the pause.
		broadcasts.clear();
		send(service.getPauseAction(), -1);
		assertEquals(Arrays.asList("Paused"), states());
		assertTrue(service.isPaused());
		// the play button sends the playlist's current index: the paused track goes on
		send(service.getPlayAction(), playlist.getCurrentIndex());
		assertEquals(Arrays.asList("Paused", "Playing"), states());
		// Resuming keeps the place: the position is not below the one reported before the pause.
		assertTrue(service.getPosition() >= position);

		// Stopping drops the track, so the position falls back to -1.
		send(service.getStopAction(), -1);
		assertEquals(Arrays.asList("Paused", "Playing", "Stopped"), states());
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		send(service.getPlayAction(), 0);
		idle(PREPARATION);
		// Sent once Song A plays; the playlist index moves to 1 and Song B starts preparing.
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Song B", service.getNowPlayingText());
		idle(PREPARATION);
		assertTrue(service.isPlaying());
		assertSame(playlist.getItem(1), service.getCurrentItem());

		// Sent without idling, so tracks 2, 1 and 0 each reach only Preparing before the next
		// change; just the last one reaches Playing, giving the three Preparing entries in a row
		// below.
		send(service.getNextAction(), -1);
		send(service.getPreviousAction(), -1);
		send(service.getPreviousAction(), -1);
		idle(PREPARATION);
		assertEquals(0, playlist.getCurrentIndex());
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertEquals("Song A", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Preparing", "Preparing", "Playing"), states());

		// with no track current, the play button's -1 plays the first track
		service.clearCurrent();
		// With index -1, send leaves the TRACK_INDEX extra out.
		playlist.setCurrentIndex(-1);
		send(service.getPlayAction(), playlist.getCurrentIndex());
		idle(PREPARATION);
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		// one track: the same track again, without TRACK_CHANGED
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		idle(PREPARATION);
		// Cleared after Song B plays, so the restart shows one Preparing and one Playing.
		broadcasts.clear();
		// 5000 ms ends the track and 300 more prepares it again.
		idle(DURATION + PREPARATION);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertNull(last("TRACK_CHANGED"));
		assertSame(playlist.getItem(1), service.getCurrentItem());

		// all tracks: after the last track the first one
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Track 2 is the last: 300 + 5000 plays it out, then 300 prepares track 0.
		send(service.getPlayAction(), 2);
		idle(PREPARATION + DURATION + PREPARATION);
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());

		// off: the next track, and after the last one playback stops
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 1);
		// Track 1 plays out and track 2 is prepared; one more track length then ends the last
		// track and nothing follows.
		idle(PREPARATION + DURATION + PREPARATION);
		assertSame(playlist.getItem(2), service.getCurrentItem());
		broadcasts.clear();
		idle(DURATION);
		assertEquals(Arrays.asList("Stopped"), states());
		assertTrue(service.isStopped());
	}

	@Test
	public void aTrackThatFailsReportsAnErrorAndStops() {
		// Two tracks, with the failing URL at index 1 (Song B); the failure comes as the source is
		// set, so Stopped is the only state and Preparing never appears.
		handOver(URLS[0], URLS[3]);
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Stopped"), states());
		assertTrue(service.isStopped());
		assertEquals("Cannot play Song B", last("ERROR").getStringExtra("galnotro.brazil.radio.extra.ERROR_MESSAGE"));

		// an error while playing (the stream breaks off)
		MediaInfo breaking = new MediaInfo(DURATION, PREPARATION);
		// An error with codes 1 and -1004 fires 1000 ms into playback.
		breaking.scheduleErrorAtOffset(1000, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[0]), breaking);
		broadcasts.clear();
		send(service.getPlayAction(), 0);
		// 300 + 1000 = 1300 ms is under the 1800 ms idled, so the error has fired and playback has
		// stopped.
		idle(PREPARATION + 1500);
		assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
		assertEquals("Cannot play Song A", last("ERROR").getStringExtra("galnotro.brazil.radio.extra.ERROR_MESSAGE"));
		assertEquals(-1, service.getPosition());
	}
}
