package galnotro.brazil.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/** The station screens Radio107566, 107567, 107568 and 107571, opened from the main screen and played through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Radio107566to71Test {

	private Application app;
	private AudioService service;

	@Before
	public void oneServiceForTheApp() {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
	}

	@Test
	public void eachOpensFromTheMainScreenWithItsTrackAndPlaysIt() {
		// One after the other, as a user would: each screen opens while the service still holds
		// the station played before, and still lists its own track.
		for (String station : new String[] { "107567", "107566", "107568", "107571" }) {
			String stream = "http://localhost:180" + station.substring(4) + "/stream";
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 500));
			ActivityController<? extends Activity> controller = open("Radio" + station);
			Activity screen = controller.get();
			ListView list = (ListView) screen.findViewById(android.R.id.list);
			assertEquals(station, 1, list.getAdapter().getCount());
			assertEquals("Radio " + station, text(list.getChildAt(0), android.R.id.text1));
			assertEquals("Live stream of Radio " + station, text(list.getChildAt(0), android.R.id.text2));

			list.performItemClick(list.getChildAt(0), 0, 0);
			deliverServiceCommands();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertEquals(station, AudioService.PlaybackState.Playing, service.getState());
			assertEquals(stream, service.getCurrentItem().getUri());
			assertEquals("Radio " + station, text(screen.getWindow().getDecorView(), R.id.track_title));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void radio107571BlinksTheTimeWhilePausedAndSavesThePlayerState() {
		String stream = "http://localhost:18071/stream";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 500));
		ActivityController<? extends Activity> controller = open("Radio107571");
		Activity screen = controller.get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		deliverServiceCommands();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		View time = screen.findViewById(R.id.time_current);

		// Playing, the time stands still (it blinked before the mend).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.VISIBLE, time.getVisibility());

		// Paused, it blinks (it stood still before the mend).
		click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNotEquals(before, time.getVisibility());

		// The screen keeps the player state under "playerState" (it kept the repeat mode there).
		controller.pause();
		assertEquals("Paused", screen.getPreferences(Context.MODE_PRIVATE).getString("playerState", null));

		// Playing again, the time shows and stands still.
		controller.resume();
		click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.VISIBLE, time.getVisibility());
		controller.pause().stop().destroy();
	}

	//-----------------------------------------------------------------------------------------------------------------
	private ActivityController<? extends Activity> open(String screenClass) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int entry = Arrays.asList(main.getResources().getStringArray(R.array.main_section_classes)).indexOf(screenClass);
		assertEquals(screenClass.replace("Radio", "Radio "), main.getListView().getItemAtPosition(entry));
		shadowOf(main.getListView()).performItemClick(entry);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(getClass().getPackage().getName() + "." + screenClass, opened.getComponent().getClassName());
		try {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
			shadowOf(Looper.getMainLooper()).idle();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void click(Activity screen, int button) {
		assertTrue(screen.findViewById(button).performClick());
		deliverServiceCommands();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	// Robolectric records startService calls; the host hands the playback service its commands.
	private void deliverServiceCommands() {
		Intent command;
		while ((command = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(command.getComponent().getClassName()))
				service.onStartCommand(command, 0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
