package galnotro.brazil.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/**
 * The host's part for the station screen tests: the player knows the stations' streams, binding
 * reaches one real AudioService, and the service is handed the commands the screens start.
 */
final class StationHost {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService service;

	StationHost() {
		for (String station : new String[] { "56", "60", "62", "65", "66", "67", "68", "71" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream("Radio1075" + station)),
					new ShadowMediaPlayer.MediaInfo(3600000, 500));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
	}

	static String stream(String station) {
		return "http://localhost:180" + station.substring(station.length() - 2) + "/stream";
	}

	static String title(String station) {
		return "Radio " + station.substring(5);
	}

	/** Opens the station as a user would: its entry picked on the main screen. */
	@SuppressWarnings("unchecked")
	<T extends Activity> ActivityController<T> open(String station) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int entry = Arrays.asList(main.getResources().getStringArray(R.array.main_section_classes)).indexOf(station);
		assertEquals(title(station), main.getListView().getItemAtPosition(entry));
		shadowOf(main.getListView()).performItemClick(entry);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals("galnotro.brazil.radio." + station, opened.getComponent().getClassName());
		try {
			ActivityController<T> controller = Robolectric.buildActivity(
					(Class<T>) Class.forName(opened.getComponent().getClassName()), opened).setup();
			shadowOf(Looper.getMainLooper()).idle();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	void click(Activity screen, int button) {
		assertTrue(screen.findViewById(button).performClick());
		deliverServiceCommands();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	// Robolectric records startService calls; the host hands the playback service its commands.
	void deliverServiceCommands() {
		Intent command;
		while ((command = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(command.getComponent().getClassName()))
				service.onStartCommand(command, 0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
