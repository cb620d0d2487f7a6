package galnotro.brazil.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for the station screen tests: the stations' stand-in servers run (song "Forró de
 * Radio1075NN", 96 kbps, 250 listeners at most), the player knows their streams, binding reaches one real
 * AudioService, and the services are handed the commands the screens start. close() stops the servers.
 */
final class StationHost {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService service;
	private final Map<String, StationStreamServer> servers = new HashMap<>();

	StationHost() throws IOException {
		// Each station's stream is an hour long to the shadowed player and prepares in 500 ms.
		// This is why clicks idle 600 ms before expecting playback.
		for (String station : new String[] { "56", "60", "62", "65", "66", "67", "68", "71" }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream("Radio1075" + station)),
					new ShadowMediaPlayer.MediaInfo(3600000, 500));
			startServer("Radio1075" + station);
		}
		// There is one service instance, and every bind from a screen gets its binder, so the
		// tests inspect the very service the screens drive.
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
	}

	void startServer(String station) throws IOException {
		// The port is 18000 plus the name's last two digits, e.g. Radio107562 on 18062. stream()
		// builds the same port as "180" + "62".
		servers.put(station, new StationStreamServer(18000 + Integer.parseInt(station.substring(station.length() - 2)),
				"Forró de " + station, 96, 250));
	}

	void close() throws IOException {
		for (StationStreamServer server : servers.values())
			server.close();
	}

	static String stream(String station) {
		return "http://localhost:180" + station.substring(station.length() - 2) + "/stream";
	}

	static String title(String station) {
		// "Radio107562" gives "Radio 107562".
		return "Radio " + station.substring(5);
	}

	/** Opens the station as a user would: its entry picked on the main screen. */
	@SuppressWarnings("unchecked")
	<T extends Activity> ActivityController<T> open(String station) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The station must be listed in main_section_classes by its class's simple name, and its
		// row must show title(station).
		int entry = Arrays.asList(main.getResources().getStringArray(R.array.main_section_classes)).indexOf(station);
		assertEquals(title(station), main.getListView().getItemAtPosition(entry));
		shadowOf(main.getListView()).performItemClick(entry);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals("galnotro.brazil.radio." + station, opened.getComponent().getClassName());
		try {
			ActivityController<T> controller = Robolectric.buildActivity(
					(Class<T>) Class.forName(opened.getComponent().getClassName()), opened).setup();
			// Hands over the commands the new screen started while being set up, so its list is
			// filled when this returns.
			deliverServiceCommands();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The station's playlist as its screen gets it from its manager: the first opening (given) lists the
	 * stream that the server's playlist names and has saved the playlist; with the server down a second
	 * opening lists it from the saved file and Refresh fails and keeps it; with the server up Refresh
	 * fetches and saves it again. Returns the second opening, still open.
	 */
	<T extends ListActivity> ActivityController<T> expandsThenLoadsThenRefreshes(ActivityController<T> first) throws IOException {
		String station = first.get().getClass().getSimpleName();
		File saved = new File(app.getFilesDir(), station + "_playlist.json");
		assertListed(first.get());
		assertTrue(station, saved.exists());
		first.pause().stop().destroy();

		// With the server closed, the second opening can only list from the saved file.
		servers.get(station).close();
		ActivityController<T> second = open(station);
		assertListed(second.get());
		shadowOf(second.get()).clickMenuItem(R.id.refresh);
		deliverServiceCommands();
		assertListed(second.get());

		startServer(station);
		// The file is deleted so that its coming back proves this Refresh saved again.
		assertTrue(saved.delete());
		shadowOf(second.get()).clickMenuItem(R.id.refresh);
		deliverServiceCommands();
		assertListed(second.get());
		assertTrue(station, saved.exists());
		return second;
	}

	private static void assertListed(ListActivity screen) {
		String station = screen.getClass().getSimpleName();
		ListAdapter list = screen.getListView().getAdapter();
		assertEquals(station, 1, list.getCount());
		assertEquals(stream(station), ((AudioItem) list.getItem(0)).getUri());
		assertEquals(title(station), ((AudioItem) list.getItem(0)).getTitle());
	}

	void click(Activity screen, int button) {
		assertTrue(screen.findViewById(button).performClick());
		deliverServiceCommands();
		// 600 ms covers the 500 ms preparation given to each stream.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	// Robolectric records startService calls; the host hands the playback service and the playlist
	// managers their commands, and the screens the broadcasts that answer them.
	void deliverServiceCommands() {
		// Lets the main looper run first, so services started from posted work are recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent command;
		// Loops until nothing is left, idling after each command, since handling one can start
		// another.
		while ((command = shadowOf(app).getNextStartedService()) != null) {
			String name = command.getComponent().getClassName();
			// Only AudioService and classes named *_PlaylistManager are handled. Other started
			// services are taken off the queue and dropped. Managers run to their end on this
			// thread.
			if (AudioService.class.getName().equals(name))
				service.onStartCommand(command, 0, 1);
			else if (name.endsWith("_PlaylistManager"))
				Robolectric.buildIntentService(managerClass(name), command).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Class<? extends IntentService> managerClass(String name) {
		try {
			return Class.forName(name).asSubclass(IntentService.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
