/*
 * Tests the ten IntentService playlist managers, one class per station suffix, by building each
 * through Robolectric with an intent and running it. It then checks the broadcasts sent, the
 * stored status and the static shared playlist. The families name the shared-playlist accessors
 * and status readers differently, so setShared, getShared and status pick the method by suffix and
 * call it by reflection. sent() drains Robolectric's recorded broadcasts, returning their action
 * endings and refilling the shared statuses list with their STATUS extras, so each assertion sees
 * only the last run. A StationHost supplies the application in setUp and is closed after each
 * test.
 */
package galnotro.brazil.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

/** The ten playlist managers, driven by intent as the station screens drive them, the stations' servers running. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Suffixes appended to Radio1075 for the manager class, its actions, preference file and track
	 * arrays.
	 */
	private static final String[] MANAGERS = { "56", "60", "62", "64", "65", "66", "67", "68", "71", "74" };
	/**
	 * Prefix of every extra name the managers read and write.
	 */
	private static final String X = "galnotro.brazil.radio.PlaylistManager.extra.";

	private Application app;
	private StationHost host;

	@Before
	public void setUp() throws Exception {
		host = new StationHost();
		app = host.app;
	}

	@After
	public void stopTheServers() throws Exception {
		host.close();
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Test
	public void everyManagerSavesLoadsExpandsAndCancels() throws Exception {
		for (String nn : MANAGERS) {
			String file = "Radio1075" + nn + "_playlist.json";
			// the track arrays of the manager's station (107564/107574 have none: their pair's)
			String arrays = nn.equals("64") ? "62" : nn.equals("74") ? "71" : nn;

			// EXPAND, as a screen sends it after putting an empty playlist into the manager
			Playlist empty = new Playlist.PlaylistBuilder(app).setSource(Playlist.PlaylistSource.AUTOMATIC).build();
			setShared(nn, empty);
			Intent expand = expandRequest(nn, arrays);
			expand.putExtra(X + "FILENAME", file);
			expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
			run(nn, expand);
			// SAVE_AFTER_EXPANDING adds a save broadcast after the expand one, in that order.
			assertEquals(nn, list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent(nn));
			Playlist expanded = getShared(nn);
			// Expanding fills the same playlist identity; each station's arrays give exactly one
			// stream track.
			assertTrue(expanded.isSamePlaylist(empty));
			assertEquals(1, expanded.size());
			assertEquals("http://localhost:180" + arrays + "/stream", expanded.getUri(0));
			assertTrue(expanded.getItem(0).getTrackType().isStream());
			assertEquals(PlaylistStatus.SAVED, status(nn));
			assertTrue(new File(app.getFilesDir(), file).exists());

			// SAVE of the shared playlist
			Intent save = request(nn, "SAVE");
			save.putExtra(X + "FILENAME", file);
			run(nn, save);
			assertEquals(list("PLAYLIST_SAVED"), sent(nn));

			// LOAD of the fresh file
			setShared(nn, null);
			Intent load = request(nn, "LOAD");
			load.putExtra(X + "FILENAME", file);
			// One day in milliseconds; the file was just written, so it loads as FRESH.
			load.putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
			run(nn, load);
			assertEquals(nn, list("PLAYLIST_LOADED"), sent(nn));
			Playlist loaded = getShared(nn);
			assertTrue(loaded.matchesSource(expanded));
			assertEquals(expanded.getItem(0).getTitle(), loaded.getItem(0).getTitle());
			assertEquals(PlaylistStatus.FRESH, status(nn));

			// CANCEL reaches onStartCommand at once: what runs next ends cancelled
			IntentService svc = Robolectric.buildIntentService(manager(nn), null).create().get();
			svc.onStartCommand(request(nn, "CANCEL"), 0, 1);
			handle(svc, load);
			// Put back so the EXPAND has a playlist to fill.
			setShared(nn, empty);
			handle(svc, expand);
			// a cancelled EXPAND reports its cancel once, and no error after it
			assertEquals(nn, list("ERROR", "ERROR"), sent(nn));
			assertEquals(nn, list("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses);
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(nn));
		}
	}

	@Test
	public void staleMissingAndCorruptFilesAreNotLoaded() throws Exception {
		// Station 65's playlist from its own arrays, saved to p.json below.
		String nn = "65";
		setShared(nn, new Playlist.PlaylistBuilder(app).addTracks(app, array(nn, "files"), array(nn, "titles"),
				array(nn, "descriptions"), array(nn, "types")).build());
		Intent save = request(nn, "SAVE");
		save.putExtra(X + "FILENAME", "p.json");
		run(nn, save);
		// Drops the SAVE broadcasts and resets statuses before the loads.
		sent(nn);
		// saved two days ago
		File f = new File(app.getFilesDir(), "p.json");
		JSONObject json = new JSONObject(read(f));
		// 2 * 86400000 = 172800000 ms back, past the one-day limit below, so the load reports
		// STALE.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		write(f, json.toString());

		Intent load = request(nn, "LOAD");
		load.putExtra(X + "FILENAME", "p.json");
		load.putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
		run(nn, load);
		assertEquals(list("PLAYLIST_NOT_LOADED"), sent(nn));
		assertEquals(list("STALE"), statuses);
		// with no age limit the same file loads
		load.putExtra(X + "MAX_AGE_MILLISECS", 0L);
		run(nn, load);
		assertEquals(list("PLAYLIST_LOADED"), sent(nn));

		// A file that does not exist gives NOT_FOUND, both broadcast and stored.
		load.putExtra(X + "FILENAME", "none.json");
		run(nn, load);
		assertEquals(list("PLAYLIST_NOT_LOADED"), sent(nn));
		assertEquals(list("NOT_FOUND"), statuses);
		assertEquals(PlaylistStatus.NOT_FOUND, status(nn));

		// a file that is no playlist is not loaded, and the screens expand afresh
		write(f, "not json");
		load.putExtra(X + "FILENAME", "p.json");
		run(nn, load);
		assertEquals(list("PLAYLIST_NOT_LOADED"), sent(nn));
	}

	/** A file that is no playlist fails without an exception: every manager reports ERROR_LOADING, not LOADING. */
	@Test
	public void everyManagerEndsAFailedLoadInErrorLoading() throws Exception {
		// One corrupt file, written once, serves every manager in the loop.
		write(new File(app.getFilesDir(), "p.json"), "not json");
		for (String nn : MANAGERS) {
			Intent load = request(nn, "LOAD");
			load.putExtra(X + "FILENAME", "p.json");
			run(nn, load);
			// the screens expand afresh on any NOT_LOADED
			assertEquals(nn, list("PLAYLIST_NOT_LOADED"), sent(nn));
			assertEquals(nn, list("ERROR_LOADING"), statuses);
			// After the failure the stored status no longer reads as loading.
			assertFalse(nn, reader(nn, "isLoadingOrExpanding"));
		}
	}

	@Test
	public void errorsAreBroadcastWithTheirStatus() throws Exception {
		String nn = "71";
		// With no shared playlist, an EXPAND without arrays, a SAVE of nothing and a LOAD with no
		// filename each end in ERROR, with the matching status.
		setShared(nn, null);
		Intent expand = request(nn, "EXPAND");
		run(nn, expand);
		Intent save = request(nn, "SAVE");
		save.putExtra(X + "FILENAME", "p.json");
		run(nn, save);
		run(nn, request(nn, "LOAD"));
		assertEquals(list("ERROR", "ERROR", "ERROR"), sent(nn));
		assertEquals(list("ERROR_EXPANDING", "ERROR_SAVING", "ERROR_LOADING"), statuses);
	}

	@Test
	public void statusReadersReadTheStoredStatus() throws Exception {
		for (String nn : new String[] { "56", "62" }) {
			// Nothing stored yet reads as UNKNOWN; the status lives under the key STATUS in the
			// manager's own preference file.
			assertEquals(PlaylistStatus.UNKNOWN, status(nn));
			// commit writes at once, so the readers that follow see the new value.
			app.getSharedPreferences("galnotro.brazil.radio.Radio1075" + nn + ".PlaylistManager", 0).edit()
					.putString("STATUS", "SAVING").commit();
			assertEquals(PlaylistStatus.SAVING, status(nn));
			assertFalse(reader(nn, "isExpanding"));
			assertFalse(reader(nn, "isLoadingOrExpanding"));
			assertTrue(reader(nn, "isSavingOrExpanding"));
			app.getSharedPreferences("galnotro.brazil.radio.Radio1075" + nn + ".PlaylistManager", 0).edit()
					.putString("STATUS", "EXPANDING").commit();
			assertTrue(reader(nn, "isExpanding"));
			assertTrue(reader(nn, "isLoadingOrExpanding"));
		}
	}

	/** What each family copies from the playlist it expands (A..E). */
	@Test
	public void eachFamilyKeepsItsMetadataWhenExpanding() throws Exception {
		// One old track on a port no station array uses, so it shows whether a family keeps old
		// tracks.
		AudioItem old = new AudioItem("http://localhost:18099/old", "Old", "", AudioItem.TrackType.FILE);
		List<AudioItem> olds = new ArrayList<AudioItem>();
		olds.add(old);
		// Every metadata field is set, so each family's copy can be checked.
		Playlist source = new Playlist.PlaylistBuilder("id", "name").section("s").lines(3).repeatFactor(2).nextTrack(1)
				.setDescription("d").setCategory("c").setCreationTime(42L).addTracks(olds).setAuthor("a").setThumbnail("t")
				.setSource(Playlist.PlaylistSource.AUTOMATIC).setCreator("cr").setGenre("g").setLanguage("l")
				.setStation("st").setImageUrl("i").build();
		// One manager per family: 56 is A, 65 B, 67 C, 62 D and 71 E.
		for (String nn : new String[] { "56", "65", "67", "62", "71" }) {
			setShared(nn, source);
			// Each manager expands its own station's arrays.
			Intent expand = expandRequest(nn, nn);
			run(nn, expand);
			assertEquals(list("PLAYLIST_EXPANDED"), sent(nn));
			Playlist p = getShared(nn);
			assertEquals("id", p.getId());
			assertEquals("name", p.getName());
			String stream = "http://localhost:180" + nn + "/stream";
			if (nn.equals("56")) {
				assertEquals("s", p.getSection());
				assertEquals(3, p.getLines());
				assertEquals(2, p.getRepeatFactor());
				assertEquals(1, p.getNextTrack());
				// Family A drops the description.
				assertNull(p.getDescription());
			} else if (nn.equals("65")) {
				assertEquals("d|c|42", p.getDescription() + "|" + p.getCategory() + "|" + p.getCreationTime());
			} else if (nn.equals("67")) {
				assertEquals("a|t|c|AUTOMATIC", p.getAuthor() + "|" + p.getThumbnail() + "|" + p.getCategory() + "|" + p.getSource());
			} else if (nn.equals("62")) {
				assertEquals("cr|g|l|st", p.getCreator() + "|" + p.getGenre() + "|" + p.getLanguage() + "|" + p.getStation());
			} else {
				assertEquals("d|i|g", p.getDescription() + "|" + p.getImageUrl() + "|" + p.getGenre());
			}
			// B and E keep the old tracks ahead of the arrays' tracks; A, C and D take the arrays' only
			boolean keepsOld = nn.equals("65") || nn.equals("71");
			// Keeping the old track gives two tracks, old at 0 and stream at 1; otherwise the
			// stream alone at 0 and the old one absent (-1).
			assertEquals(nn, keepsOld ? 2 : 1, p.size());
			assertEquals(keepsOld ? 1 : 0, p.indexOfUri(stream));
			assertEquals(keepsOld ? 0 : -1, p.indexOf(old));
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	private final List<String> statuses = new ArrayList<String>();

	/**
	 * A mutable list, compared element by element with the lists sent() returns.
	 */
	private static List<String> list(String... s) {
		List<String> l = new ArrayList<String>();
		for (String x : s) l.add(x);
		return l;
	}

	private Intent request(String nn, String action) {
		return new Intent("galnotro.brazil.radio.Radio1075" + nn + ".PlaylistManager.action." + action);
	}

	@SuppressWarnings("unchecked")
	private Class<? extends IntentService> manager(String nn) throws Exception {
		// Class name is Radio1075 plus the suffix plus _PlaylistManager.
		return (Class<? extends IntentService>) Class.forName("galnotro.brazil.radio.Radio1075" + nn + "_PlaylistManager");
	}

	private void run(String nn, Intent intent) throws Exception {
		// A fresh instance each call; handleIntent runs onHandleIntent on the intent at once.
		Robolectric.buildIntentService(manager(nn), intent).create().handleIntent();
	}

	// a further intent to the same service instance
	private static void handle(IntentService svc, Intent intent) throws Exception {
		// getDeclaredMethod finds onHandleIntent only if the manager class declares it itself; it
		// is protected, hence setAccessible.
		Method m = svc.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(svc, intent);
	}

	// The broadcasts sent since the last call (last part of their action); their STATUS extras go to statuses.
	private List<String> sent(String nn) {
		List<String> actions = new ArrayList<String>();
		statuses.clear();
		String prefix = "galnotro.brazil.radio.Radio1075" + nn + ".PlaylistManager.broadcast.";
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Every recorded broadcast must belong to this manager and carry the default category;
			// the action is the failure message.
			assertTrue(i.getAction(), i.getAction().startsWith(prefix));
			assertTrue(i.hasCategory(Intent.CATEGORY_DEFAULT));
			actions.add(i.getAction().substring(prefix.length()));
			if (i.hasExtra(X + "STATUS")) statuses.add(i.getStringExtra(X + "STATUS"));
		}
		// Cleared so the next call starts empty.
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}

	// EXPAND of the station's four track arrays, as the screens send it
	private Intent expandRequest(String nn, String arrays) {
		Intent expand = request(nn, "EXPAND");
		expand.putExtra(X + "FILES_RES_ID", array(arrays, "files"));
		expand.putExtra(X + "TITLES_RES_ID", array(arrays, "titles"));
		expand.putExtra(X + "DESCRIPTIONS_RES_ID", array(arrays, "descriptions"));
		expand.putExtra(X + "TRACK_TYPES_RES_ID", array(arrays, "types"));
		return expand;
	}

	private int array(String nn, String kind) {
		int id = app.getResources().getIdentifier("Radio1075" + nn + "_track_" + kind, "array", app.getPackageName());
		// getIdentifier returns 0 when no such array exists.
		assertTrue(id != 0);
		return id;
	}

	// family A names the shared playlist setPlaylist/getPlaylist, the others setCurrentPlaylist/getCurrentPlaylist
	private void setShared(String nn, Playlist p) throws Exception {
		// 56 and 60 make up family A.
		boolean a = nn.equals("56") || nn.equals("60");
		Method m = manager(nn).getDeclaredMethod(a ? "setPlaylist" : "setCurrentPlaylist", Playlist.class);
		m.setAccessible(true);
		// The accessors are static, so no instance is passed.
		m.invoke(null, p);
	}

	private Playlist getShared(String nn) throws Exception {
		boolean a = nn.equals("56") || nn.equals("60");
		Method m = manager(nn).getDeclaredMethod(a ? "getPlaylist" : "getCurrentPlaylist");
		m.setAccessible(true);
		Playlist p = (Playlist) m.invoke(null);
		assertNotNull(p);
		return p;
	}

	// families D and B read the status with readStatus, the others with getStatus
	private PlaylistStatus status(String nn) throws Exception {
		// 62, 64 (family D) and 65, 66 (family B) use readStatus.
		boolean read = nn.equals("62") || nn.equals("64") || nn.equals("65") || nn.equals("66");
		Method m = manager(nn).getDeclaredMethod(read ? "readStatus" : "getStatus", ContextWrapper.class);
		m.setAccessible(true);
		// The application is passed as the ContextWrapper the readers take.
		return (PlaylistStatus) m.invoke(null, app);
	}

	private boolean reader(String nn, String name) throws Exception {
		Method m = manager(nn).getDeclaredMethod(name, ContextWrapper.class);
		m.setAccessible(true);
		// The reader's boxed result is unboxed here.
		return (Boolean) m.invoke(null, app);
	}

	private static String read(File f) throws Exception {
		// Files are read and written as UTF-8.
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static void write(File f, String s) throws Exception {
		java.nio.file.Files.write(f.toPath(), s.getBytes("UTF-8"));
	}
}
