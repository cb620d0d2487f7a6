/*
 * Drives AudioCacheService through its intents against an HttpServer on localhost that serves a
 * 20000-byte track, an HTML page and a track whose second part waits for a latch. setUp starts the
 * server, registers a receiver that appends each AudioCache and FileDownloader broadcast to a
 * list, and creates the service. Tests then call send, wait with until, and check the service's
 * map, the files on disk and the order of broadcasts. Work posted to the main looper, broadcasts
 * included, runs only when a test idles it, as until does each round together with runStarted.
 */
package galnotro.brazil.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;


import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The cache jobs by intent to AudioCacheService, against an HTTP server on localhost. The services
 * it starts are run as Android would: one instance per class, each started intent handed to it
 * after a trip through a Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * The track that /track.mp3 and /slow.mp3 serve; its length is what the progress and
	 * byte-for-byte checks compare against.
	 */
	static final byte[] TRACK = new byte[20000];
	static {
		// Fills it with a repeating pattern of byte values rather than zeros, so a copy with
		// garbled or missing data fails assertArrayEquals.
		for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) i;
	}

	Application app;
	HttpServer server;
	String base;
	/**
	 * Counts the requests /track.mp3 gets: a download already in the cache must leave it at 1, and
	 * a kept file with overwrite off at 0.
	 */
	final AtomicInteger trackRequests = new AtomicInteger();
	/**
	 * Holds the slow handler after its first block; counted down by the cancel test and by
	 * tearDown, so no handler thread stays blocked when the server stops.
	 */
	final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Every matching broadcast in arrival order; last and lastOf read it from the end, and tests
	 * clear it to ignore earlier ones.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * One counter for both send and runStarted, so each startCommand gets a new start id.
	 */
	int startId;
	/**
	 * The service under test; replaced by a fresh one when a test destroys it to act as a restart.
	 */
	ServiceController<AudioCacheService> cache;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/track.mp3", ex -> {
			trackRequests.incrementAndGet();
			ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// A known length sends a Content-Length of 20000, which the progress test expects as
			// the total bytes.
			ex.sendResponseHeaders(200, TRACK.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(TRACK); }
		});
		server.createContext("/page.html", ex -> {
			// An HTML answer, which the cache must refuse as a track.
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			byte[] page = "<html><body>Login</body></html>".getBytes();
			ex.sendResponseHeaders(200, page.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(page); }
		});
		// sends a first block, then the rest only once the test lets it
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// A length of 0 makes HttpServer send the body chunked, with no length given up front.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(TRACK, 0, 8192);
				// Flushed so the client gets the first 8192 bytes, and can report progress, while
				// the handler waits.
				out.flush();
				slowRelease.await();
				out.write(TRACK, 8192, TRACK.length - 8192);
			} catch (InterruptedException e) {
				// Keeps the interrupt visible to the pool thread.
				Thread.currentThread().interrupt();
			} catch (java.io.IOException e) {
				// the client hung up
			}
		});
		// A pool rather than the server's own dispatching thread, so a handler blocked on the
		// latch does not hold up the /track.mp3 request of the same test.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		for (String a : new String[] { "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "SAVED", "LOADED",
				"CANCELLED", "DELETED", "ERROR" })
			filter.addAction("galnotro.brazil.radio.AudioCache.broadcast." + a);
		for (String a : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR" })
			filter.addAction("galnotro.brazil.radio.FileDownloader.broadcast." + a);
		// An intent filter matches only when every category of the intent is in it, so broadcasts
		// sent with the default category need it listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		cache = Robolectric.buildService(AudioCacheService.class).create();
		// Empties the queue of started services so runStarted and the null checks see only what a
		// test causes.
		shadowOf(app).clearStartedServices();
	}

	@After
	public void tearDown() {
		slowRelease.countDown();
		server.stop(0);
	}

	/** Sends an intent to AudioCacheService as a screen would. */
	void send(String action, String extra, String value) {
		Intent intent = new Intent("galnotro.brazil.radio.AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra("galnotro.brazil.radio.extra." + extra, value);
		// Handed straight to the existing controller, so the cache service handles it at once and
		// may queue intents for other services.
		cache.withIntent(intent).startCommand(0, ++startId);
	}

	/** Hands every intent started so far to its service (FileDownloader, saver, loader). */
	@SuppressWarnings("unchecked")
	void runStarted() {
		Intent intent;
		// Each intent is removed as it is taken, and the loop runs until the queue is empty, so
		// intents started while handling an earlier one run in the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				try {
					// The class comes from the intent's component name and is created once, on its
					// first intent.
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				services.put(name, controller);
			}
			controller.withIntent(parcelled(intent)).startCommand(0, ++startId);
		}
	}

	static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds the parcel so the copy is read from its first byte.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The app's class loader, so parcelable extras of the app's own classes can be read back
		// from the copy.
		copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
		return copy;
	}

	/** Lets the main looper, the started services and their worker threads run until the condition holds. */
	void until(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds with a 10 ms sleep each: about 5 seconds of sleeping before the wait
		// fails.
		for (int i = 0; i < 500; i++) {
			// Runs what was posted to the main looper, which is where the broadcast receiver is
			// called.
			shadowOf(Looper.getMainLooper()).idle();
			runStarted();
			if (condition.getAsBoolean()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** The last broadcast of AudioCacheService with this action. */
	Intent last(String action) {
		return lastOf("galnotro.brazil.radio.AudioCache.broadcast." + action);
	}

	Intent lastOf(String action) {
		// Walks from the end so the newest broadcast of the action wins; null when there is none.
		for (int i = broadcasts.size() - 1; i >= 0; i--)
			if (broadcasts.get(i).getAction().equals(action))
				return broadcasts.get(i);
		return null;
	}

	@Test
	public void downloadFindAgainAndDelete() throws Exception {
		String url = base + "/track.mp3";
		send("DOWNLOAD", "FROM_URI", url);
		until(() -> last("DOWNLOADED") != null);
		AudioCacheService service = cache.get();
		String path = last("DOWNLOADED").getStringExtra("galnotro.brazil.radio.extra.TO_PATH");
		// The broadcast's path and the map's path must name the same file, inside the cache
		// directory.
		assertEquals(service.getPath(url), path);
		assertTrue(path.startsWith(service.getCacheDirectory()));
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).getState());
		assertTrue(service.getItem(url).isCached());

		send("DOWNLOAD", "FROM_URI", url);
		// A second request for a cached url starts no download service.
		assertNull(shadowOf(app).getNextStartedService());
		until(() -> last("ALREADY_IN_CACHE") != null);
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra("galnotro.brazil.radio.extra.TO_PATH"));
		assertEquals(1, trackRequests.get());

		send("DELETE", "FROM_URI", url);
		until(() -> last("DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		// Deleting keeps the url in the map, back in READY, with its cached flag cleared.
		assertEquals(CacheItem.CacheState.READY, service.getStatus(url));
	}

	@Test
	public void progressGivesTheBytesReadAndTheTrackLength() throws Exception {
		send("DOWNLOAD", "FROM_URI", base + "/track.mp3");
		until(() -> last("DOWNLOADED") != null);
		long read = 0;
		for (Intent b : broadcasts) {
			if (!b.getAction().equals(FileDownloader.BROADCAST_PROGRESS)) continue;
			// Each progress broadcast must report more bytes than the one before.
			assertTrue(b.getLongExtra(FileDownloader.Extras.PROGRESS_BYTES, -1) > read);
			read = b.getLongExtra(FileDownloader.Extras.PROGRESS_BYTES, -1);
			assertEquals(TRACK.length, b.getLongExtra(FileDownloader.Extras.TOTAL_BYTES, -1));
		}
		// The last progress count equals the full 20000 bytes.
		assertEquals(TRACK.length, read);
	}

	@Test
	public void deleteEndingAfterTheServiceIsDestroyedStillDeletes() throws Exception {
		String url = base + "/track.mp3";
		send("DOWNLOAD", "FROM_URI", url);
		until(() -> last("DOWNLOADED") != null);
		String path = cache.get().getPath(url);
		// the file is deleted in the background, and only once the service is gone
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		send("DELETE", "FROM_URI", url);
		cache.destroy();
		background.runAll();
		// The DELETED broadcast is delivered only when the main looper idles after the background
		// work.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(path).exists());
		assertEquals(path, last("DELETED").getStringExtra("galnotro.brazil.radio.extra.TO_PATH"));
	}

	@Test
	public void cachingOffRefusesNewDownloads() throws Exception {
		// commit writes the off value before the intent is sent.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CACHE_ENABLED", false).commit();
		send("DOWNLOAD", "FROM_URI", base + "/track.mp3");
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(cache.get().hasItem(base + "/track.mp3"));
	}

	@Test
	public void htmlAnswerIsRefused() throws Exception {
		String url = base + "/page.html";
		send("DOWNLOAD", "FROM_URI", url);
		until(() -> last("ERROR") != null);
		assertEquals(CacheItem.CacheState.ERROR, cache.get().getStatus(url));
		assertFalse(cache.get().isCached(url));
		// The url keeps a path after the error, but no file may be left at it.
		assertFalse(new File(cache.get().getPath(url)).exists());
		assertNull(last("DOWNLOADED"));
	}

	@Test
	public void runningDownloadIsCancelledAndTheNextOneStillDownloads() throws Exception {
		String slow = base + "/slow.mp3", next = base + "/track.mp3";
		AudioCacheService service = cache.get();
		send("DOWNLOAD", "FROM_URI", slow);
		// Delivers the downloader intent now, so the slow download is running before the wait.
		runStarted();
		// The first progress broadcast means the 8192-byte block has arrived and the rest is held
		// by the latch.
		until(() -> lastOf(FileDownloader.BROADCAST_PROGRESS) != null);
		assertEquals(CacheItem.CacheState.DOWNLOADING, service.getStatus(slow));
		service.cancelDownload(slow);
		// Delivers whatever the cancel started before the next download is queued.
		runStarted();
		send("DOWNLOAD", "FROM_URI", next);
		runStarted();
		// Released only now, so the slow transfer cannot finish before it was cancelled.
		slowRelease.countDown();
		until(() -> last("DOWNLOADED") != null);
		assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(slow));
		assertFalse(service.isCached(slow));
		assertFalse(new File(service.getPath(slow)).exists());
		// The cancelled download must not be reported as an error.
		assertNull(last("ERROR"));
		assertEquals(next, last("DOWNLOADED").getStringExtra("galnotro.brazil.radio.extra.FROM_URI"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(next));
	}

	@Test
	public void mapSurvivesSaveAndLoadAndSwitchLoadsAfterTheSave() throws Exception {
		String url = base + "/track.mp3";
		send("DOWNLOAD", "FROM_URI", url);
		until(() -> last("DOWNLOADED") != null);
		String path = cache.get().getPath(url);

		send("SAVE_CACHE", "FILENAME", "Radio107556_cache.dat");
		until(() -> last("SAVED") != null);
		assertEquals("Radio107556_cache.dat", last("SAVED").getStringExtra("galnotro.brazil.radio.extra.FILENAME"));

		// a new service (as after a restart) loads the file back
		cache.destroy();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		send("LOAD_CACHE", "FILENAME", "Radio107556_cache.dat");
		until(() -> last("LOADED") != null);
		AudioCacheService service = cache.get();
		assertEquals(path, service.getPath(url));
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));

		// a switch saves the current file first, then loads the other one (not saved yet: empty)
		broadcasts.clear();
		service.switchCacheFile("Radio107560_cache.dat");
		until(() -> last("LOADED") != null);
		assertEquals("Radio107556_cache.dat", last("SAVED").getStringExtra("galnotro.brazil.radio.extra.FILENAME"));
		assertEquals("Radio107560_cache.dat", last("LOADED").getStringExtra("galnotro.brazil.radio.extra.FILENAME"));
		// The save broadcast must come before the load broadcast.
		assertTrue(broadcasts.indexOf(last("SAVED")) < broadcasts.indexOf(last("LOADED")));
		// The new file did not exist, so the map it loads holds nothing of the old one.
		assertFalse(service.hasItem(url));
	}

	@Test
	public void fileDownloaderErrorPaths() throws Exception {
		final String error = "galnotro.brazil.radio.FileDownloader.broadcast.ERROR";
		final String downloaded = "galnotro.brazil.radio.FileDownloader.broadcast.DOWNLOADED";
		// no TO_PATH
		app.startService(new Intent(app, FileDownloader.class).putExtra(FileDownloader.Extras.FROM_URI, base + "/track.mp3"));
		until(() -> lastOf(error) != null);
		assertEquals(app.getString(R.string.error_invalid_parameters), lastOf(error).getStringExtra(FileDownloader.Extras.ERROR_MESSAGE));

		// overwrite off and the file there: it is kept and reported, nothing is fetched
		File kept = new File(app.getCacheDir(), "kept.mp3");
		Files.write(kept.toPath(), "old".getBytes());
		app.startService(new Intent(app, FileDownloader.class).putExtra(FileDownloader.Extras.FROM_URI, base + "/track.mp3")
				.putExtra(FileDownloader.Extras.TO_PATH, kept.getPath()).putExtra(FileDownloader.Extras.OVERWRITE, false));
		until(() -> lastOf(downloaded) != null);
		assertEquals(kept.getPath(), lastOf(downloaded).getStringExtra(FileDownloader.Extras.TO_PATH));
		assertEquals("old", new String(Files.readAllBytes(kept.toPath())));
		assertEquals(0, trackRequests.get());
		assertNull(lastOf("galnotro.brazil.radio.FileDownloader.broadcast.DOWNLOADING"));

		// a url that gives no HTTP connection is an error, not a file downloaded
		broadcasts.clear();
		File none = new File(app.getCacheDir(), "none.mp3");
		app.startService(new Intent(app, FileDownloader.class).putExtra(FileDownloader.Extras.FROM_URI, "ftp://localhost/track.mp3")
				.putExtra(FileDownloader.Extras.TO_PATH, none.getPath()));
		// Waits for either outcome, so a wrong DOWNLOADED fails the assertion below instead of
		// timing out.
		until(() -> lastOf(error) != null || lastOf(downloaded) != null);
		assertNull(lastOf(downloaded));
		assertFalse(none.exists());
	}
}
