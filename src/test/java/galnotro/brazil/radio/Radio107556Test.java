/*
 * Drives the Radio107556 station screen as a user would, through a StationHost that supplies the
 * application, the AudioService and opened screens. Each test opens the screen fresh, acts on list
 * rows, buttons, menu items, indicator boxes or context items, then checks the service state and
 * the views. Commands from the screen reach the service only after host.deliverServiceCommands.
 * Timed behaviour, such as the running clock and the blinking time, is reached by advancing the
 * main looper with idleFor. close destroys whatever screen `controller` holds at the end, and then
 * closes the host.
 */
package galnotro.brazil.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The station screen Radio107556 driven as a user would: from the main screen, through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Radio107556Test {

	/**
	 * The station's stream address, used to check the share text.
	 */
	private static final String STREAM = StationHost.stream("Radio107556");

	private StationHost host;
	private Application app;
	private AudioService service;
	private ActivityController<Radio107556> controller;
	private Radio107556 screen;

	@Before
	public void openTheStationFromTheMainScreen() throws Exception {
		host = new StationHost();
		app = host.app;
		service = host.service;
		controller = host.open("Radio107556");
		screen = controller.get();
	}

	@After
	public void close() throws Exception {
		controller.pause().stop().destroy();
		host.close();
	}

	@Test
	public void opensWithTheStationsTracksListed() {
		ListView list = screen.getListView();
		// One row, for the station's single track.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Radio 107556", rowText(0, android.R.id.text1));
		assertEquals("Live stream of Radio 107556", rowText(0, android.R.id.text2));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// text(View) joins all nested text, so endsWith checks only its tail.
		assertTrue(text(screen.findViewById(R.id.ad_holder)).endsWith("ad placeholder"));
	}

	@Test
	public void itsPlaylistIsExpandedAndSavedThenLoadedAndRefreshed() throws Exception {
		// The controller is reassigned so close tears down whichever screen the host leaves open.
		controller = host.expandsThenLoadsThenRefreshes(controller);
	}

	@Test
	public void tappingARowPlaysIt() {
		playFirstRow();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Radio 107556", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		// 3100 ms covers three whole seconds with 100 ms to spare, giving "0:03".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void pauseStopNextAndPrevious() {
		playFirstRow();
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// Paused, the time blinks.
		View time = screen.findViewById(R.id.time_current);
		// Comparing with the visibility before the wait detects a blink whatever its phase.
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNotEquals(before, time.getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		// The station has one track: next and previous play it again from the start.
		for (int button : new int[] { R.id.next, R.id.prev }) {
			// Waiting 2100 ms moves the time off "0:00", so the check after the click shows the
			// button restarted the track.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
			assertNotEquals("0:00", text(R.id.time_current));
			click(button);
			assertEquals(AudioService.PlaybackState.Playing, service.getState());
			assertEquals(0, service.getPlaylist().getCurrentIndex());
			assertEquals("0:00", text(R.id.time_current));
		}

		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void optionsMenuItems() {
		playFirstRow();
		// The menu's stop goes through service commands and needs delivering; the shuffle and
		// repeat items below take effect at once.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.deliverServiceCommands();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().getOrder());
		// Modes are stored in the private preferences named "galnotro.brazil.radio.AudioActivity",
		// read through modes().
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylist().getOrder());

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals("OFF", modes().getString("REPEAT_MODE", null));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// With playback stopped there is no current track, so the screen shows a toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	// Shuffle toggles on and off, repeat cycles one track, all tracks, off; a Refresh keeps both and
	// reopening the screen keeps the shuffle.
	@Test
	public void theShuffleAndRepeatBoxesCycleAndRefreshAndReopeningKeepThem() throws Exception {
		for (Playlist.PlaylistOrder order : new Playlist.PlaylistOrder[] { Playlist.PlaylistOrder.SHUFFLE,
				Playlist.PlaylistOrder.SEQUENTIAL }) {
			// The first click turns shuffle on, and the second turns it off.
			click(R.id.indicator_shuffle_box);
			assertEquals(order, service.getPlaylist().getOrder());
		}
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK,
				Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
			click(R.id.indicator_repeat_box);
			assertEquals(mode, service.getPlaylist().getRepeatMode());
		}
		// The last repeat click, to OFF, leaves this toast.
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

		// One click on each box leaves SHUFFLE and ONE_TRACK, the values a refresh must keep.
		click(R.id.indicator_shuffle_box);
		click(R.id.indicator_repeat_box);
		Playlist before = service.getPlaylist();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.deliverServiceCommands();
		// A different instance shows the refresh replaced the playlist, so the modes were carried
		// over to the new one.
		assertNotSame(before, service.getPlaylist());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().getOrder());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().getRepeatMode());

		before = service.getPlaylist();
		controller.pause().stop().destroy();
		controller = host.open("Radio107556");
		screen = controller.get();
		// Reopening also builds a new playlist, and the shuffle comes back from storage.
		assertNotSame(before, service.getPlaylist());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().getOrder());
	}

	@Test
	public void trackInfoShowsTheStreamServersFigures() throws Exception {
		// The info loads over the network, so the loop sleeps and runs the main looper for up to
		// ten seconds, until dialog 2 is the last one shown.
		screen.onContextItemSelected(contextItem(6, 0));
		long end = System.currentTimeMillis() + 10000;
		while (!Integer.valueOf(2).equals(shadowOf(screen).getLastShownDialogId()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
		Dialog info = shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		// The dialog joins its lines with the platform's line separator.
		String nl = System.getProperty("line.separator");
		assertEquals("Radio 107556" + nl + nl + "Forró de Radio107556", text(info, R.id.title_text));
		assertEquals("Station online" + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl
				+ "Max listeners: 250" + nl + "Bitrate: 96 kbps", text(info, R.id.shoutcast_text));
		assertEquals("Live stream of Radio 107556", text(info, R.id.description_text));
		// The artist heading stays hidden for this track.
		assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		screen.onContextItemSelected(contextItem(4, 0));
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The shared text is "Listening to ", then the title, a space and the stream address.
		assertEquals("Listening to Radio 107556 " + STREAM, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anotherStationsPlaybackLeavesThisScreenAlone() {
		// The other station's playlist goes straight into the service, without this screen.
		Playlist other = new Playlist.PlaylistBuilder("galnotro.brazil.radio.Radio107560", "Radio107560")
				.addTracks(app, R.array.Radio107560_track_files, R.array.Radio107560_track_titles,
						R.array.Radio107560_track_descriptions, R.array.Radio107560_track_types)
				.build();
		service.setPlaylist(other);
		// Starting the service directly with the play action and track 0 mimics a command from
		// another screen.
		service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("galnotro.brazil.radio.extra.TRACK_INDEX", 0), 0, 1);
		// 1600 ms lets the other track prepare and reach Playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// Its broadcasts don't reach this screen's controls ...
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
		// ... and next steps this station's list, marking its row, while the other plays on.
		click(R.id.next);
		// Next bolds this screen's row, but the service keeps the other playlist at index 0, still
		// playing.
		assertEquals(Typeface.BOLD, ((TextView) screen.getListView().getChildAt(0).findViewById(android.R.id.text1))
				.getTypeface().getStyle());
		assertEquals(other, service.getPlaylist());
		assertEquals(0, other.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	//-----------------------------------------------------------------------------------------------------------------
	private void playFirstRow() {
		ListView list = screen.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.deliverServiceCommands();
		// Right after delivery the track is still preparing; the 600 ms idle lets it reach
		// Playing, which callers then check.
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	private void click(int button) {
		host.click(screen, button);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RoboMenuItem contextItem(int group, int position) {
		// Builds a context-menu item with this id and group, as onContextItemSelected receives it.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	private android.content.SharedPreferences modes() {
		return app.getSharedPreferences("galnotro.brazil.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	private String rowText(int row, int id) {
		return ((TextView) screen.getListView().getChildAt(row).findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	// All the text a view shows, its children's included.
	private static String text(View view) {
		// A TextView gives its own text; a ViewGroup joins its children's text in order; any other
		// view adds nothing.
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}
}
