/*
 * Checks the playlist's play rules and what its builder fetches and parses when it expands ASX
 * tracks. Each test gets a local HTTP server that answers every path with the same ASX body. Two
 * paths behave differently: /missing.asx answers 404, and /slow.asx holds its answer until
 * `release` opens or ten seconds pass. Before it waits, /slow.asx opens `requested`, so a second
 * thread can cancel a build only while that build is blocked on the fetch. The remaining tests
 * cover index moves under repeat and shuffle, the comparison methods, and an AudioItem parcel
 * round trip.
 */
package galnotro.brazil.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The playlist's play rules, and what the builder fetches and parses when it expands. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The tags mix case (Entry/entry, Ref/ref), and the expected items show how entries turn into
	 * tracks. The first entry yields one item from its first ref; its backup ref adds none. The
	 * second entry yields one item. The third entry has no ref and yields none. With the plain
	 * second track added, the build comes to 3 items.
	 */
	private static final String ASX = "<ASX VERSION=\"3.0\"><TITLE>Station</TITLE>"
			+ "<Entry><Title>Main</Title><Abstract>Main stream</Abstract><Author>Host</Author>"
			+ "<Ref HREF=\"http://localhost:18056/stream\"/><ref href=\"http://localhost:18056/backup\"/></Entry>"
			+ "<entry><ref href=\"http://localhost:18060/stream\"/></entry>"
			+ "<entry><title>no address</title></entry></ASX>";

	private HttpServer server;
	/**
	 * Opens once the handler has received /slow.asx, so the cancelling thread acts only after the
	 * build is waiting on the network.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Holds the /slow.asx answer; tearDown opens it.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				String path = ex.getRequestURI().getPath();
				if (path.equals("/slow.asx")) {
					requested.countDown();
					try {
						// The timeout bounds the wait even if nothing opens the latch, and an
						// interrupt answers at once.
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// answer now
					}
				}
				byte[] body = ASX.getBytes("UTF-8");
				// /missing.asx still gets the ASX body, but under status 404.
				ex.sendResponseHeaders(path.equals("/missing.asx") ? 404 : 200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Opening the latch before stop lets a handler still parked on /slow.asx return.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/**
	 * The arrays are parallel: addresses, titles, descriptions and types. "Listed" and "listed"
	 * are the values an entry without a title inherits.
	 */
	private Playlist.PlaylistBuilder builder(String file) {
		return new Playlist.PlaylistBuilder("id", "name").addTracks(
				new String[] { file, "http://localhost:18062/stream" },
				new String[] { "Listed", "Plain" }, new String[] { "listed", "plain" }, new String[] { "stream", "stream" });
	}

	@Test
	public void buildExpandsAnAsxStreamIntoItsEntries() {
		// the stations' own arrays hold their servers' ASX playlists
		assertTrue(Playlist.isExpandable(app, R.array.Radio107556_track_types, R.array.Radio107556_track_files));

		Playlist.PlaylistBuilder b = builder(url("/station.asx?x=1"));
		// Pending turns false only after build, so the fetch and parse happen inside build.
		assertTrue(b.isPending());
		Playlist p = b.build();
		assertFalse(b.isPending());
		assertEquals(3, p.size());
		AudioItem main = p.getItem(0);
		assertEquals("http://localhost:18056/stream", main.getUri());
		// An entry's Title, Abstract and Author become the item's title, description and artist.
		assertEquals("Main|Main stream|Host", main.getTitle() + "|" + main.getDescription() + "|" + main.getArtist());
		assertTrue(main.getTrackType().isStream());
		// an entry without a title keeps the listed track's title and description
		assertEquals("http://localhost:18060/stream|Listed|listed",
				p.getUri(1) + "|" + p.getItem(1).getTitle() + "|" + p.getItem(1).getDescription());
		// The plain track follows the expanded entries, so list order is kept.
		assertEquals("http://localhost:18062/stream", p.getUri(2));

		// an ASX address that cannot be fetched fails the build
		assertNull(builder(url("/missing.asx")).build());
		// An address nothing answers on fails like the 404.
		assertNull(new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] { "http://localhost:1/x.asx" },
				new String[] { "" }, new String[] { "" }, new String[] { "stream" }).build());
	}

	@Test
	public void cancelStopsABuildWaitingOnTheNetwork() throws Exception {
		final Playlist.PlaylistBuilder b = builder(url("/slow.asx"));
		new Thread() {
			@Override
			public void run() {
				try {
					// The cancel happens only if the request arrived within ten seconds.
					if (requested.await(10, TimeUnit.SECONDS)) b.cancel();
				} catch (InterruptedException e) {
					// no cancel
				}
			}
		}.start();
		long start = System.currentTimeMillis();
		assertNull(b.build());
		assertTrue(b.isCancelled());
		assertFalse(b.isRunning());
		// Staying under 8000 ms shows the cancel cut the wait short, rather than the handler's
		// ten-second timeout ending it.
		assertTrue(System.currentTimeMillis() - start < 8000);
	}

	@Test
	public void advanceAndPreviousFollowRepeatAndOrder() {
		// Three files with empty title and description arrays still build.
		Playlist p = new Playlist.PlaylistBuilder(app).addTracks(new String[] { "a", "b", "c" }, new String[0],
				new String[0], new String[] { "asset", "asset", "asset" }).build();
		// An index of -1 means no current track, and getCurrentItem is then null.
		assertEquals(-1, p.getCurrentIndex());
		assertNull(p.getCurrentItem());
		p.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK keeps the index on an automatic advance, while a manual advance still moves
		// on.
		p.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(1, p.getCurrentIndex());

		p.setRepeatMode(Playlist.RepeatMode.OFF);
		p.setCurrentIndex(2);
		// With repeat OFF at the last track, a manual advance stays put and an automatic one ends
		// play at -1.
		p.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(-1, p.getCurrentIndex());
		p.setCurrentIndex(0);
		p.previous();
		assertEquals(0, p.getCurrentIndex());

		p.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps both ways: previous from 0 goes to 2, and advance from 2 goes to 0.
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());

		// shuffled, a round plays every track once, then starts over in the same order
		p.setOrder(Playlist.PlaylistOrder.SHUFFLE);
		// Resetting to -1 makes the next advance start a fresh round.
		p.setCurrentIndex(-1);
		Set<Integer> seen = new HashSet<Integer>();
		int[] round = new int[3];
		for (int i = 0; i < 3; i++) {
			p.advance(Playlist.AdvanceMode.AUTOMATIC);
			round[i] = p.getCurrentIndex();
			seen.add(round[i]);
		}
		// Three distinct indices in three advances means each track played once.
		assertEquals(3, seen.size());
		p.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(round[0], p.getCurrentIndex());
		// After the wrap back to round[0], previous steps back to round[2], the end of the
		// shuffled order.
		p.previous();
		assertEquals(round[2], p.getCurrentIndex());
	}

	@Test
	public void playlistsCompareByIdTracksOrIdentity() {
		Playlist a = new Playlist.PlaylistBuilder(app).addTracks(new String[] { "http://localhost:18056/stream" },
				new String[] { "Radio 107556" }, new String[0], new String[] { "stream" }).build();
		Playlist again = new Playlist.PlaylistBuilder(app).addTracks(a.getTracks()).build();
		Playlist empty = new Playlist.PlaylistBuilder(app).build();
		Playlist other = new Playlist.PlaylistBuilder("other", "o").addTracks(a.getTracks()).build();

		// The two playlists from the application builder count as the same even though one is
		// empty, while the one with id "other" does not.
		assertTrue(a.isSamePlaylist(empty));
		assertFalse(a.isSamePlaylist(other));
		assertFalse(a.isSamePlaylist(null));
		// matchesSource needs both the same source and the same tracks, while isIdentical holds
		// only for the same instance.
		assertTrue(a.matchesSource(again));
		assertFalse(a.matchesSource(empty));
		assertFalse(a.matchesSource(other));
		assertTrue(a.isIdentical(a));
		assertFalse(a.isIdentical(again));

		assertEquals(0, a.indexOfUri("http://localhost:18056/stream"));
		assertEquals(-1, again.indexOf(AudioItem.empty()));
		assertTrue(AudioItem.areSame(a.getItem(0), again.getItem(0)));
		assertFalse(a.getItem(0).isSameAs(AudioItem.empty()));
		// An http track of type "stream" is remote and downloadable, not an asset.
		assertTrue(a.getItem(0).isRemote() && a.getItem(0).isDownloadable() && !a.getItem(0).isAsset());
	}

	@Test
	public void audioItemTravelsInAParcel() {
		AudioItem item = new AudioItem("a.mp3", "T", "D", AudioItem.TrackType.ASSET, "Ar", "Al", "1999");
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinding to 0 makes createFromParcel read from the written data rather than from its
		// end.
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertTrue(back.isSameAs(item) && back.isAsset() && !back.isRemote() && !back.isDownloadable());
		assertEquals("T|D|Ar|Al|1999", back.getTitle() + "|" + back.getDescription() + "|" + back.getArtist() + "|"
				+ back.getAlbum() + "|" + back.getYear());
	}
}
