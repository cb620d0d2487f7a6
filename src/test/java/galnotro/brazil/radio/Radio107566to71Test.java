package galnotro.brazil.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The station screens Radio107566, 107567, 107568 and 107571, opened from the main screen and played through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Radio107566to71Test {

	private StationHost host;
	private AudioService service;

	@Before
	public void oneServiceForTheApp() throws Exception {
		host = new StationHost();
		service = host.service;
	}

	@After
	public void stopTheServers() throws Exception {
		host.close();
	}

	// Managers of two families: 107567's (and 107568's) and 107571's.
	@Test
	public void theirPlaylistsAreExpandedAndSavedThenLoadedAndRefreshed() throws Exception {
		// One station per manager family. Each returned controller is closed here before the next
		// opens.
		for (String station : new String[] { "Radio107567", "Radio107571" })
			host.expandsThenLoadsThenRefreshes(host.open(station)).pause().stop().destroy();
	}

	@Test
	public void eachOpensFromTheMainScreenWithItsTrackAndPlaysIt() {
		// One after the other, as a user would: each screen opens while the service still holds
		// the station played before, and still lists its own track.
		for (String station : new String[] { "107567", "107566", "107568", "107571" }) {
			String stream = StationHost.stream(station);
			ActivityController<? extends Activity> controller = host.open("Radio" + station);
			Activity screen = controller.get();
			ListView list = (ListView) screen.findViewById(android.R.id.list);
			assertEquals(station, 1, list.getAdapter().getCount());
			assertEquals("Radio " + station, text(list.getChildAt(0), android.R.id.text1));
			assertEquals("Live stream of Radio " + station, text(list.getChildAt(0), android.R.id.text2));

			list.performItemClick(list.getChildAt(0), 0, 0);
			host.deliverServiceCommands();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertEquals(station, AudioService.PlaybackState.Playing, service.getState());
			assertEquals(stream, service.getCurrentItem().getUri());
			// Searches the whole window for the title, not only the list.
			assertEquals("Radio " + station, text(screen.getWindow().getDecorView(), R.id.track_title));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void radio107571BlinksTheTimeWhilePausedAndSavesThePlayerState() {
		ActivityController<? extends Activity> controller = host.open("Radio107571");
		Activity screen = controller.get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.deliverServiceCommands();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		View time = screen.findViewById(R.id.time_current);

		// Playing, the time stands still (it blinked before the mend).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.VISIBLE, time.getVisibility());

		// Paused, it blinks (it stood still before the mend).
		host.click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNotEquals(before, time.getVisibility());

		// The screen keeps the player state under "playerState" (it kept the repeat mode there).
		controller.pause();
		// The activity's own preferences, written when it pauses.
		assertEquals("Paused", screen.getPreferences(Context.MODE_PRIVATE).getString("playerState", null));

		// Playing again, the time shows and stands still.
		controller.resume();
		host.click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.VISIBLE, time.getVisibility());
		controller.pause().stop().destroy();
	}

	// Played, each screen's shuffle box turns shuffle on and off, and its repeat box cycles through one track, all
	// tracks and off (shuffle stayed on and repeat stayed on one track before the mends).
	@Test
	public void eachTogglesShuffleAndCyclesRepeatFromItsIndicators() {
		for (String station : new String[] { "107566", "107567", "107568", "107571" }) {
			ActivityController<? extends Activity> controller = host.open("Radio" + station);
			Activity screen = controller.get();
			play(screen);
			Playlist playing = service.getPlaylist();
			host.click(screen, R.id.indicator_shuffle_box);
			assertEquals(station, Playlist.PlaylistOrder.SHUFFLE, playing.getOrder());
			host.click(screen, R.id.indicator_shuffle_box);
			assertEquals(station, Playlist.PlaylistOrder.SEQUENTIAL, playing.getOrder());
			for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
					Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
				host.click(screen, R.id.indicator_repeat_box);
				assertEquals(station, mode, playing.getRepeatMode());
			}
			controller.pause().stop().destroy();
		}
	}

	// Playing, each screen updates its time in one loop; stopped, it neither updates nor blinks its time; started
	// again, both run as before. (Each start and Playing broadcast added a loop, and a stopped screen kept them and its
	// blinking before the mends.)
	@Test
	public void eachUpdatesAndBlinksItsTimeOnlyWhileShownAndInOneLoop() {
		for (String station : new String[] { "107566", "107567", "107568", "107571" }) {
			ActivityController<? extends Activity> controller = host.open("Radio" + station);
			Activity screen = controller.get();
			play(screen);
			TextView time = (TextView) screen.findViewById(R.id.time_current);
			assertOneUpdateLoop(station, time);
			controller.pause().stop();
			// A stopped screen must not write its time at all, neither from its loop nor from the
			// service's broadcasts.
			assertEquals(station, 0, timeWritesIn3Seconds(time));
			controller.restart().resume();
			// Runs what the resumed screen sends the service, so its loop and broadcasts start
			// again.
			host.deliverServiceCommands();
			assertOneUpdateLoop(station, time);

			host.click(screen, R.id.pause);
			assertTrue(station, blinks(time));
			controller.pause().stop();
			// Stopping in mid blink leaves the time shown.
			assertEquals(station, View.VISIBLE, time.getVisibility());
			assertFalse(station, blinks(time));
			controller.restart().resume();
			host.deliverServiceCommands();
			assertTrue(station, blinks(time));
			controller.pause().stop().destroy();
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	private void play(Activity screen) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.deliverServiceCommands();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	// In three seconds the service's position broadcasts write the time three times and the screen's loop two or three
	// times (its runs drift a little late); a second loop would write it at least twice more.
	private static void assertOneUpdateLoop(String station, TextView time) {
		// Worked numbers: 3 broadcast writes plus 2 or 3 loop writes gives 5 or 6. A second loop
		// would push this to at least 7.
		int writes = timeWritesIn3Seconds(time);
		assertTrue(station + " wrote its time " + writes + " times", writes == 5 || writes == 6);
	}

	private static int timeWritesIn3Seconds(TextView time) {
		// An array, so the anonymous watcher can count into it.
		final int[] writes = { 0 };
		TextWatcher counter = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				writes[0]++;
			}
		};
		time.addTextChangedListener(counter);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// Removed, so later counts see only their own three seconds.
		time.removeTextChangedListener(counter);
		return writes[0];
	}

	private static boolean blinks(View time) {
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return before != time.getVisibility();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
