/*
 * Drives three station screens through StationHost. Each test opens a station from the main
 * screen, acts on it and closes it before the next station, so one AudioService and one set of
 * local stream servers outlive every screen within a test. Commands that a screen starts reach the
 * service only when host.deliverServiceCommands runs; open, click and the refresh steps call it
 * before any state is read back from the service. A new host is built for each test and its
 * servers are closed after it.
 */
package galnotro.brazil.radio;

import static galnotro.brazil.radio.StationHost.stream;
import static galnotro.brazil.radio.StationHost.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Arrays;

/** The station screens Radio107560, Radio107562 and Radio107565 driven as a user would, through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class StationScreens60to65Test {

	/**
	 * Order matters: the tags array in eachLoadsItsSavedListAndSharesItsTags is indexed in step
	 * with this one.
	 */
	private static final String[] STATIONS = { "Radio107560", "Radio107562", "Radio107565" };

	private StationHost host;
	private Application app;
	private AudioService service;
	/**
	 * Both hold the screen that is currently open. open sets them and close tears down controller,
	 * so calls to the two must alternate.
	 */
	private ActivityController<? extends ListActivity> controller;
	private ListActivity screen;

	@Before
	public void startThePlaybackService() throws Exception {
		// Builds the eight servers on fixed ports 18056 to 18071 and one created AudioService.
		// Binding a port that is already taken throws here.
		host = new StationHost();
		app = host.app;
		service = host.service;
	}

	@After
	public void stopTheServers() throws Exception {
		// Frees the fixed ports, so the next test's host can bind them again.
		host.close();
	}

	// Managers of two families: 107562's and 107565's (and 107566's); 107560's is 107556's.
	@Test
	public void theirPlaylistsAreExpandedAndSavedThenLoadedAndRefreshed() throws Exception {
		// The returned second opening is still running, so it is torn down before the next station
		// opens.
		for (String station : new String[] { "Radio107562", "Radio107565" })
			host.expandsThenLoadsThenRefreshes(host.open(station)).pause().stop().destroy();
	}

	@Test
	public void eachOpensFromTheMainScreenWithItsTrackAndPlaysPausesAndStops() {
		for (String station : STATIONS) {
			open(station);
			ListView list = screen.getListView();
			assertEquals(1, list.getAdapter().getCount());
			assertEquals(title(station), rowText(android.R.id.text1));
			assertEquals("Live stream of " + title(station), rowText(android.R.id.text2));

			// The row click only records a start command. deliverServiceCommands hands it to the
			// service, which stays Preparing until looper time passes.
			list.performItemClick(list.getChildAt(0), 0, 0);
			host.deliverServiceCommands();
			assertEquals(station, AudioService.PlaybackState.Preparing, service.getState());
			// The host registered each stream with a 500 ms prepare delay, so 600 ms of looper
			// time is enough to reach Playing.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertEquals(station, AudioService.PlaybackState.Playing, service.getState());
			assertEquals(stream(station), service.getCurrentItem().getUri());
			assertEquals(title(station), text(R.id.track_title));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			// Roughly three more seconds of looper time pass here, so the elapsed-time view reads
			// 0:03.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
			assertEquals("0:03", text(R.id.time_current));

			click(R.id.pause);
			assertEquals(station, AudioService.PlaybackState.Paused, service.getState());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			// Paused, the time blinks.
			View time = screen.findViewById(R.id.time_current);
			// Only a change in visibility is asserted, not a particular value, because the blink's
			// phase at the moment of pausing is not fixed.
			int shown = time.getVisibility();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertNotEquals(station, shown, time.getVisibility());
			click(R.id.play);
			assertEquals(station, AudioService.PlaybackState.Playing, service.getState());
			// Resuming must show the time again even if the blink had just hidden it.
			assertEquals(View.VISIBLE, time.getVisibility());
			click(R.id.stop);
			assertEquals(station, AudioService.PlaybackState.Stopped, service.getState());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			// Stopping resets the elapsed time to 0:00, not just the state.
			assertEquals("0:00", text(R.id.time_current));
			close();
		}
	}

	// Shuffle toggles on and off, repeat cycles one track, all tracks, off; a Refresh keeps both and
	// reopening the screen keeps the shuffle.
	@Test
	public void eachCyclesItsShuffleAndRepeatBoxesAndRefreshAndReopeningKeepThem() throws Exception {
		for (String station : STATIONS) {
			service.setPlaylist(null); // the service takes this station's list, as on a fresh start
			open(station);
			// Each click advances one step. Starting from sequential, the order goes SHUFFLE and
			// then back to SEQUENTIAL, leaving the box off.
			for (Playlist.PlaylistOrder order : new Playlist.PlaylistOrder[] { Playlist.PlaylistOrder.SHUFFLE,
					Playlist.PlaylistOrder.SEQUENTIAL }) {
				click(R.id.indicator_shuffle_box);
				assertEquals(station, order, service.getPlaylist().getOrder());
			}
			// Three clicks starting from OFF cycle back to OFF, so the later steps begin from the
			// default modes.
			for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK,
					Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
				click(R.id.indicator_repeat_box);
				assertEquals(station, mode, service.getPlaylist().getRepeatMode());
			}

			// Turns shuffle on and moves repeat one step from OFF to ONE_TRACK, so the refresh has
			// non-default settings to keep.
			click(R.id.indicator_shuffle_box);
			click(R.id.indicator_repeat_box);
			Playlist before = service.getPlaylist();
			shadowOf(screen).clickMenuItem(R.id.refresh);
			host.deliverServiceCommands();
			// assertNotSame proves that the refresh replaced the playlist object, so the matching
			// order and repeat mode were carried over to the new list.
			assertNotSame(station, before, service.getPlaylist());
			assertEquals(station, Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().getOrder());
			assertEquals(station, Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().getRepeatMode());

			before = service.getPlaylist();
			close();
			open(station);
			// Reopening also gives the service a new playlist. Only shuffle is asserted to survive
			// this; repeat mode is not checked.
			assertNotSame(station, before, service.getPlaylist());
			assertEquals(station, Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().getOrder());
			click(R.id.indicator_shuffle_box); // off again for the next station
			close();
		}
	}

	@Test
	public void eachShowsTrackInfoFromItsStationsServer() throws Exception {
		// The dialog joins its lines with the platform separator, so the expected strings are
		// built with it.
		String nl = System.getProperty("line.separator");
		for (String station : STATIONS) {
			open(station);
			// The test uses group 6 for track info; the dialog it waits for below has id 2.
			screen.onContextItemSelected(contextItem(6));
			// The info loads off the main thread from the local server. The loop polls for up to
			// 10 s, sleeping 20 ms and idling the looper so the result can be posted and the
			// dialog shown.
			long end = System.currentTimeMillis() + 10000;
			while (!Integer.valueOf(2).equals(shadowOf(screen).getLastShownDialogId()) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Dialog info = shadowOf(screen).getDialogById(2);
			assertTrue(station, info.isShowing());
			assertEquals(title(station) + nl + nl + "Forró de " + station, text(info, R.id.title_text));
			// The counts are 0 because the status request is not a /stream connection; 250 and 96
			// are the values the host started each server with.
			assertEquals("Station online" + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl
					+ "Max listeners: 250" + nl + "Bitrate: 96 kbps", text(info, R.id.shoutcast_text));
			assertEquals("Live stream of " + title(station), text(info, R.id.description_text));
			// Radio107562's dialog names its button by the platform's id number (android.R.string.ok).
			assertEquals("OK", ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			close();
		}
	}

	@Test
	public void eachSharesItsTrack() {
		for (String station : STATIONS) {
			open(station);
			// Group 4 is the share action. The resulting intent is recorded by the application's
			// shadow rather than launched.
			screen.onContextItemSelected(contextItem(4));
			Intent send = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("text/plain", send.getType());
			assertEquals("Listening to " + title(station) + " " + stream(station), send.getStringExtra(Intent.EXTRA_TEXT));
			close();
		}
	}

	// A station's saved playlist carries tags: the screen lists what it loads and shares artist, album and year (Radio107560 shared the genre; Radio107565 names the album first, as
	// four of the eight stations do).
	@Test
	public void eachLoadsItsSavedListAndSharesItsTags() throws Exception {
		// One expected string per station, by index: the first two put the artist first, the third
		// puts the album first.
		String[] tags = { "Banda Teste, Ao Vivo, 1999", "Banda Teste, Ao Vivo, 1999", "Ao Vivo, Banda Teste, 1999" };
		for (int i = 0; i < STATIONS.length; i++) {
			String station = STATIONS[i];
			Playlist saved = new Playlist.PlaylistBuilder("galnotro.brazil.radio." + station, station)
					.addTracks(Arrays.asList(new AudioItem(stream(station), title(station), "Live stream of " + title(station),
							AudioItem.TrackType.STREAM, "Banda Teste", "Ao Vivo", "1999")))
					.build();
			// Saved under the file name the station's screen loads, before it opens, so the listed
			// item carries these tags.
			new Playlist.PlaylistFile(saved).save(app, station + "_playlist.json");
			open(station);
			screen.onContextItemSelected(contextItem(4));
			assertEquals("Listening to " + title(station) + " (" + tags[i] + ") " + stream(station),
					shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
			close();
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	private void open(String station) {
		controller = host.open(station);
		screen = controller.get();
	}

	private void close() {
		// Walks the remaining lifecycle in order, so the screen stops before the next one opens.
		controller.pause().stop().destroy();
	}

	private void click(int button) {
		// host.click also delivers the resulting commands and idles 600 ms, so callers can assert
		// the service state straight after.
		host.click(screen, button);
	}

	/**
	 * Only the group id is set: the tests choose the action by group (4 shares, 6 shows track
	 * info).
	 */
	private static RoboMenuItem contextItem(int group) {
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(group);
		return item;
	}

	private String rowText(int id) {
		// Reads from the first child row; every screen here lists exactly one item.
		return ((TextView) screen.getListView().getChildAt(0).findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
