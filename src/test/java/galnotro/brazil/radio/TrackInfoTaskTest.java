/*
 * Runs the background tasks that read track info against real sockets and shadowed retrievers.
 * MetadataTask is run against a local StationStreamServer; FileTrackInfoTask and AssetInfoTask
 * read metadata registered with ShadowMediaMetadataRetriever. Each task hands its result to a
 * listener that stores it in an AtomicReference. finish waits for the background work, then idles
 * the main looper so the listener has run before the value is read. A server, when a test starts
 * one, is closed after that test.
 */
package galnotro.brazil.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * The title is the last field of the status line, so a comma inside it must not split it into
	 * another field.
	 */
	private static final String TITLE = "Samba, ao vivo em São Paulo";
	private StationStreamServer server;

	@After
	public void tearDown() throws Exception {
		if (server != null)
			server.close();
	}

	/** Runs a task to its end and lets the main looper deliver the result to the listener. */
	private static <T> T finish(TrackInfoTask<?, ?> task, AtomicReference<T> result) throws Exception {
		// Waits up to 20 s for the background part and throws TimeoutException if it takes longer.
		// The listener call is posted to the main looper, which is why idle follows.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return result.get();
	}

	private static ShoutcastMetadata metadata(String url) throws Exception {
		final AtomicReference<ShoutcastMetadata> result = new AtomicReference<>();
		final MetadataTask task = new MetadataTask(new MetadataTask.MetadataListener() {
			public void onMetadataLoaded(ShoutcastMetadata metadata) {
				result.set(metadata);
			}
		});
		task.execute(url);
		return finish(task, result);
	}

	private static TrackInfoListener into(final AtomicReference<TrackInfo> result) {
		return new TrackInfoListener() {
			public void onTrackInfoLoaded(TrackInfo trackInfo) {
				result.set(trackInfo);
			}
		};
	}

	/** The tags of jingle.mp3, given to the shadowed retriever for the source it will be set to. */
	private static void giveTags(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Galnotro");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Brazil Radio");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
	}

	private static void assertTags(TrackInfo info) {
		assertEquals("Galnotro", info.getArtist());
		assertEquals("Brazil Radio", info.getAlbum());
		assertEquals("2013", info.getYear());
	}

	/** Opens a /stream connection and reads until the server is sending audio. */
	private Socket listen() throws Exception {
		// A raw socket keeps the connection open, so it counts as a listener until it is closed.
		final Socket socket = new Socket("localhost", server.getPort());
		// The blank line ends the request; the server reads header lines until it sees an empty
		// one.
		socket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
		final InputStream in = socket.getInputStream();
		final byte[] start = new byte[16];
		// A read may return fewer bytes than asked for, so the loop continues until all 16 have
		// arrived.
		for (int n = 0; n < start.length; )
			n += in.read(start, n, start.length - n);
		// These 16 bytes are the status line up to its CR, which shows the server accepted the
		// listener rather than answering 503.
		assertEquals("HTTP/1.0 200 OK\r", new String(start, "ISO-8859-1"));
		return socket;
	}

	@Test
	public void metadataFollowsTheConnectionsTheServerServes() throws Exception {
		// Port 0 picks a free port, away from the fixed station ports. 128 is the bitrate and 50
		// the listener limit that the status must echo back.
		server = new StationStreamServer(0, TITLE, 128, 50);
		final String url = "http://localhost:" + server.getPort() + "/stream";
		final Socket first = listen();
		final Socket second = listen();

		ShoutcastMetadata metadata = metadata(url);
		assertEquals(1, metadata.getStatus());
		assertEquals(2, metadata.getCurrentListeners());
		assertEquals(1, metadata.getUniqueListeners()); // both from the one address
		assertEquals(2, metadata.getPeakListeners());
		assertEquals(50, metadata.getMaxListeners());
		assertEquals(128, metadata.getBitrate());
		assertEquals(TITLE, metadata.getSongTitle()); // its comma and its UTF-8 kept

		first.close();
		// The server drops a listener only when its stream loop sees the hang-up, which it checks
		// every 100 ms of read timeout. Polling for up to 5 s covers this.
		final long deadline = System.currentTimeMillis() + 5000;
		while (metadata.getCurrentListeners() != 1 && System.currentTimeMillis() < deadline)
			metadata = metadata(url);
		assertEquals(1, metadata.getCurrentListeners());
		// The peak keeps its highest value after a listener leaves.
		assertEquals(2, metadata.getPeakListeners());
		second.close();
	}

	@Test
	public void metadataOfAServerThatIsDownIsEmpty() throws Exception {
		// Binding and then closing yields a port with nothing listening, so the connection is
		// refused.
		final ServerSocket gone = new ServerSocket(0);
		final int port = gone.getLocalPort();
		gone.close();
		// assertSame: a failed fetch gives the shared empty instance, not a new object.
		assertSame(ShoutcastMetadata.empty(), metadata("http://localhost:" + port + "/stream"));
	}

	@Test
	public void fileTrackInfoReadsTheFilesTagsOrGivesNull() throws Exception {
		// The relative path resolves against the working directory, so the test must run from the
		// module root.
		final String path = new File("src/main/assets/jingle.mp3").getAbsolutePath();
		// Tags are registered for the same absolute path the task is given.
		giveTags(DataSource.toDataSource(path));
		final AtomicReference<TrackInfo> result = new AtomicReference<>();
		final FileTrackInfoTask task = new FileTrackInfoTask(into(result));
		task.execute(path);
		assertTags(finish(task, result));

		// A file the retriever can't read gives the listener null, not a crash in the background
		final String unreadable = new File("src/main/assets/none.mp3").getAbsolutePath();
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
				new IllegalArgumentException("unreadable"));
		// Starting from a non-null value means that a null result afterwards proves the listener
		// was called with null rather than never called.
		result.set(new TrackInfo("", "", ""));
		final FileTrackInfoTask failing = new FileTrackInfoTask(into(result));
		failing.execute(unreadable);
		assertNull(finish(failing, result));
	}

	@Test
	public void assetInfoReadsTheAssetsTags() throws Exception {
		// The source is built from the same descriptor, offset and length that the task receives
		// through afd, so the registered tags apply to it.
		final AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("jingle.mp3");
		final DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
				afd.getLength());
		giveTags(source);
		final AtomicReference<TrackInfo> result = new AtomicReference<>();
		final AssetInfoTask task = new AssetInfoTask(into(result));
		task.execute(afd);
		assertTags(finish(task, result));
	}
}
