package galnotro.brazil.radio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

/**
 * A station's list of tracks, with the track that is current, the play order (in turn or
 * shuffled), the repeat mode and the player state last copied in from the playback service.
 * Built by {@link PlaylistBuilder}, saved and loaded by {@link PlaylistFile}.
 */
public class Playlist {

	/**
	 * RepeatMode, PlaylistOrder and PlaylistSource are saved by name and read back with valueOf,
	 * so renaming a constant breaks playlists already saved.
	 */
	public static enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistOrder {
		SEQUENTIAL, SHUFFLE
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/** Why the playlist moves on: a track ended (AUTOMATIC) or the user asked (MANUAL). */
	public enum AdvanceMode {
		AUTOMATIC, MANUAL
	}

	private final String id;
	private final String name;
	private final String folder;
	private final String owner;
	private final PlaylistSource source;
	/**
	 * Never modified after construction, which is why the index and lookup methods read it without
	 * the lock.
	 */
	private final List<AudioItem> items;

	private final String section;
	private final int lines;
	private final int repeatFactor;
	private final int nextTrack;
	private final String description;
	private final String category;
	private final long creationTime;
	private final String author;
	private final String thumbnail;
	private final String creator;
	private final String genre;
	private final String language;
	private final String station;
	private final String imageUrl;

	/**
	 * Always -1 or a valid index; setCurrentIndex, advance and previous keep it so.
	 */
	private int currentIndex = -1;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	// with SHUFFLE, the item indices in their play order
	private int[] shuffled;
	private AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	Playlist(PlaylistBuilder b, List<AudioItem> items) {
		this.id = b.id;
		this.name = b.name;
		this.folder = b.folder;
		this.owner = b.owner;
		this.source = b.source;
		this.items = items;
		this.section = b.section;
		this.lines = b.lines;
		this.repeatFactor = b.repeatFactor;
		this.nextTrack = b.nextTrack;
		this.description = b.description;
		this.category = b.category;
		this.creationTime = b.creationTime;
		this.author = b.author;
		this.thumbnail = b.thumbnail;
		this.creator = b.creator;
		this.genre = b.genre;
		this.language = b.language;
		this.station = b.station;
		this.imageUrl = b.imageUrl;
		// A null in the builder keeps the defaults, OFF and SEQUENTIAL.
		if (b.repeatMode != null) this.repeatMode = b.repeatMode;
		// Goes through setOrder so that SHUFFLE also draws its permutation.
		if (b.order != null) setOrder(b.order);
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * True when a station's track arrays hold a track that must be fetched and expanded before it
	 * can be played: a stream given by the address of an ASX playlist (see PlaylistBuilder).
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// The two arrays are read in step; entries beyond the shorter one are ignored.
		for (int i = 0; i < files.length && i < types.length; i++) {
			if (PlaylistBuilder.needsExpanding(files[i], AudioItem.TrackType.parse(types[i])))
				return true;
		}
		return false;
	}

	/**
	 * Playlists are shared between the screens and the playback service through plain fields, so
	 * they are handed over on the main thread only; throws IllegalStateException elsewhere.
	 */
	public static void checkState() {
		// Also throws on a worker thread that has a Looper of its own.
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("playlists are handed over on the main thread");
	}

	//-----------------------------------------------------------------------------------------------------------------
	public String getId() { return id; }
	public String getName() { return name; }
	public String getFolder() { return folder; }
	public PlaylistSource getSource() { return source; }
	public String getSection() { return section; }
	public int getLines() { return lines; }
	public int getRepeatFactor() { return repeatFactor; }
	public int getNextTrack() { return nextTrack; }
	public String getDescription() { return description; }
	public String getCategory() { return category; }
	public long getCreationTime() { return creationTime; }
	public String getAuthor() { return author; }
	public String getThumbnail() { return thumbnail; }
	public String getCreator() { return creator; }
	public String getGenre() { return genre; }
	public String getLanguage() { return language; }
	public String getStation() { return station; }
	public String getImageUrl() { return imageUrl; }

	/** A copy of the tracks, in list order. */
	public List<AudioItem> getTracks() {
		return new ArrayList<AudioItem>(items);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null when there is none there. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The address of the item at index, or null when there is none there. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	/** The index of this very item object, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares identity, so two items with the same address are told apart.
			if (items.get(i) == item) return i;
		}
		return -1;
	}

	/** The index of the first item with this address, or -1. */
	public int indexOfUri(String uri) {
		if (uri == null) return -1;
		for (int i = 0; i < items.size(); i++) {
			if (uri.equals(items.get(i).getUri())) return i;
		}
		return -1;
	}

	//-----------------------------------------------------------------------------------------------------------------
	/** The current track's index, or -1 when no track is current. */
	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	/** Makes index current; an index outside the list (e.g. -1) leaves no track current. */
	public synchronized void setCurrentIndex(int index) {
		// e.g. setCurrentIndex(5) on a three-track list leaves no track current rather than
		// throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public synchronized boolean isCurrentIndex(int index) {
		// isCurrentIndex(-1) is always false, even when no track is current.
		return index != -1 && index == currentIndex;
	}

	/** The current item, or null when no track is current. */
	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public synchronized RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public synchronized void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public synchronized PlaylistOrder getOrder() {
		return order;
	}

	/** SHUFFLE draws a new random play order; SEQUENTIAL plays the list in turn. */
	public synchronized void setOrder(PlaylistOrder newOrder) {
		// Each SHUFFLE call draws a new order, even when already shuffled. The current track stays
		// current at whatever play position it lands.
		order = newOrder;
		if (newOrder == PlaylistOrder.SHUFFLE) {
			List<Integer> perm = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++) perm.add(i);
			Collections.shuffle(perm);
			shuffled = new int[perm.size()];
			for (int i = 0; i < shuffled.length; i++) shuffled[i] = perm.get(i);
		} else {
			shuffled = null;
		}
	}

	// index of the track at play position pos, and the play position of a track
	private int trackAt(int pos) {
		// pos must lie in 0..size()-1.
		return shuffled != null ? shuffled[pos] : pos;
	}

	private int positionOf(int index) {
		if (shuffled == null) return index;
		for (int p = 0; p < shuffled.length; p++) {
			if (shuffled[p] == index) return p;
		}
		// Never reached for a valid index, since the permutation holds every index once.
		return -1;
	}

	/**
	 * Moves to the next track in play order. A track that ended (AUTOMATIC) is played again under
	 * ONE_TRACK. After the last track the list starts over under ALL_TRACKS; otherwise an ended
	 * list leaves no track current and a MANUAL step stays on the last track. With no track
	 * current the first one in play order becomes current.
	 */
	public synchronized void advance(AdvanceMode mode) {
		int n = items.size();
		if (n == 0) return;
		if (currentIndex == -1) {
			// Position 0, which under SHUFFLE is a random track rather than index 0.
			currentIndex = trackAt(0);
			return;
		}
		// ONE_TRACK holds only for a track that ended; a MANUAL step still moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
			return;
		// e.g. with shuffled {2, 0, 1} and track 0 current, pos is 1 and the next track is 1.
		int pos = positionOf(currentIndex);
		// At the end without ALL_TRACKS, a MANUAL step changes nothing.
		if (pos + 1 < n)
			currentIndex = trackAt(pos + 1);
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = trackAt(0);
		else if (mode == AdvanceMode.AUTOMATIC)
			currentIndex = -1;
	}

	/**
	 * Moves to the previous track in play order. Before the first track the list goes round to the
	 * last under ALL_TRACKS and otherwise stays on the first; with no track current the first one
	 * in play order becomes current.
	 */
	public synchronized void previous() {
		int n = items.size();
		if (n == 0) return;
		if (currentIndex == -1) {
			currentIndex = trackAt(0);
			return;
		}
		int pos = positionOf(currentIndex);
		// At the start without ALL_TRACKS, nothing changes.
		if (pos > 0)
			currentIndex = trackAt(pos - 1);
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = trackAt(n - 1);
	}

	/** The playback service's state last copied into this playlist (Stopped at first). */
	public synchronized AudioService.PlaybackState getPlayerState() {
		return playerState;
	}

	public synchronized void setPlaybackState(AudioService.PlaybackState state) {
		// Null is stored as Stopped, so getPlayerState never returns null.
		playerState = state != null ? state : AudioService.PlaybackState.Stopped;
	}

	//-----------------------------------------------------------------------------------------------------------------
	/** The same list: the same playlist id (whatever its tracks, e.g. before and after expanding). */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists that both have a null id also count as the same.
		return other != null && equal(id, other.id);
	}

	/** The same list from the same source: the same id and the same track addresses in the same order. */
	public boolean matchesSource(Playlist other) {
		// Only addresses are compared; titles, types and tags may differ.
		if (!isSamePlaylist(other) || other.items.size() != items.size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!equal(items.get(i).getUri(), other.items.get(i).getUri())) return false;
		}
		return true;
	}

	/** This very playlist object. */
	public boolean isIdentical(Playlist other) {
		return this == other;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	//=================================================================================================================
	/**
	 * Builds a Playlist. Tracks come from the four track arrays (files, titles, descriptions,
	 * types), as resources or as strings, or as items. A stream whose address is an ASX playlist
	 * (an address ending in .asx) is expanded by build(): the ASX file is fetched over HTTP and each
	 * of its entries becomes a stream track. build() therefore runs on a worker thread when there
	 * is anything to expand; another thread can stop it with cancel().
	 */
	public static class PlaylistBuilder {
		private String id;
		private String name;
		private String folder;
		private String owner;
		private PlaylistSource source;
		private PlaylistOrder order;
		private RepeatMode repeatMode;
		private String section;
		private int lines;
		private int repeatFactor;
		private int nextTrack;
		private String description;
		private String category;
		/**
		 * The builder's creation time unless set; toPlaylist sets the saved value, which is 0 when
		 * missing.
		 */
		private long creationTime = System.currentTimeMillis();
		private String author;
		private String thumbnail;
		private String creator;
		private String genre;
		private String language;
		private String station;
		private String imageUrl;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		/**
		 * Volatile because cancel() and the status getters run on other threads while build()
		 * runs.
		 */
		private volatile boolean running;
		private volatile boolean built;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		/** A playlist of this screen: its id is the screen's class name. */
		public PlaylistBuilder(Context context) {
			// The class name as id, so every instance of a screen builds the same playlist
			// identity.
			this(context.getClass().getName(), context.getClass().getSimpleName());
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder setFolder(String folder) { this.folder = folder; return this; }
		public PlaylistBuilder setOwner(String owner) { this.owner = owner; return this; }
		public PlaylistBuilder setSource(PlaylistSource source) { this.source = source; return this; }
		public PlaylistBuilder setOrder(PlaylistOrder order) { this.order = order; return this; }
		public PlaylistBuilder setRepeatMode(RepeatMode mode) { this.repeatMode = mode; return this; }
		public PlaylistBuilder section(String section) { this.section = section; return this; }
		public PlaylistBuilder lines(int lines) { this.lines = lines; return this; }
		public PlaylistBuilder repeatFactor(int repeatFactor) { this.repeatFactor = repeatFactor; return this; }
		public PlaylistBuilder nextTrack(int nextTrack) { this.nextTrack = nextTrack; return this; }
		public PlaylistBuilder setDescription(String description) { this.description = description; return this; }
		public PlaylistBuilder setCategory(String category) { this.category = category; return this; }
		public PlaylistBuilder setCreationTime(long creationTime) { this.creationTime = creationTime; return this; }
		public PlaylistBuilder setAuthor(String author) { this.author = author; return this; }
		public PlaylistBuilder setThumbnail(String thumbnail) { this.thumbnail = thumbnail; return this; }
		public PlaylistBuilder setCreator(String creator) { this.creator = creator; return this; }
		public PlaylistBuilder setGenre(String genre) { this.genre = genre; return this; }
		public PlaylistBuilder setLanguage(String language) { this.language = language; return this; }
		public PlaylistBuilder setStation(String station) { this.station = station; return this; }
		public PlaylistBuilder setImageUrl(String imageUrl) { this.imageUrl = imageUrl; return this; }

		/** Adds the tracks of the four track array resources. */
		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** Adds one track per file; a missing title or description is left empty. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// types is indexed unchecked, so it must be at least as long as files.
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
						i < descriptions.length ? descriptions[i] : "", AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		public PlaylistBuilder addTracks(List<AudioItem> items) {
			if (items != null) tracks.addAll(items);
			return this;
		}

		/** Tracks are waiting to be expanded by a build() not yet started. */
		public boolean isPending() {
			// Once a build has started, finished or been cancelled, the builder never reports
			// pending again.
			if (running || built || cancelled) return false;
			for (AudioItem item : tracks) {
				if (needsExpanding(item.getUri(), item.getTrackType())) return true;
			}
			return false;
		}

		public boolean isRunning() {
			return running;
		}

		/** Stops build(), also while it waits on the network; build() then returns null. */
		public void cancel() {
			// Set before the disconnect, so expand() already sees cancelled when its read fails.
			cancelled = true;
			// Copied to a local because expand() may clear the field at the same moment.
			HttpURLConnection c = connection;
			if (c != null) c.disconnect();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * The playlist, with each ASX stream expanded into the streams it lists. Returns null when
		 * cancelled or when an ASX playlist cannot be fetched or read.
		 */
		public Playlist build() {
			running = true;
			try {
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (AudioItem item : tracks) {
					// Checked between tracks; a cancel during a fetch makes expand() return an
					// empty list.
					if (cancelled) return null;
					if (needsExpanding(item.getUri(), item.getTrackType()))
						items.addAll(expand(item));
					else
						items.add(item);
				}
				// Catches a cancel during the last fetch, whose empty result would otherwise yield
				// a playlist missing tracks.
				if (cancelled) return null;
				return new Playlist(this, items);
			} catch (IOException e) {
				// A failure fetching or reading any one ASX playlist drops the whole playlist.
				e.printStackTrace();
				return null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return null;
			} finally {
				// Set even when null is returned, so isPending() stays false afterwards.
				built = true;
				running = false;
			}
		}

		static boolean needsExpanding(String file, AudioItem.TrackType type) {
			if (type != AudioItem.TrackType.STREAM || file == null) return false;
			String path = file.toLowerCase(Locale.US);
			int q = path.indexOf('?');
			if (q >= 0) path = path.substring(0, q);
			return path.endsWith(".asx");
		}

		// Fetches the ASX playlist at item's address and returns its entries as stream items.
		private List<AudioItem> expand(AudioItem item) throws IOException, XmlPullParserException {
			HttpURLConnection c = (HttpURLConnection) new URL(item.getUri()).openConnection();
			// Published before connecting, so cancel() can disconnect a connect or read that is
			// blocked.
			connection = c;
			try {
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				// Checked again after publishing: a cancel that came before this point found no
				// connection to disconnect.
				if (cancelled) return Collections.emptyList();
				// HttpURLConnection follows redirects within one scheme only; a redirect from http
				// to https ends as a 3xx and throws here.
				int code = c.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + code + " for " + item.getUri());
				InputStream in = c.getInputStream();
				try {
					return parseAsx(in, item);
				} finally {
					in.close();
				}
			} catch (IOException | RuntimeException e) {
				// a cancel disconnects the connection under a blocked read (the JDK may then fail
				// with a NullPointerException rather than an IOException)
				if (cancelled) return Collections.emptyList();
				throw e;
			} finally {
				// Cleared first, so a later cancel() leaves this connection alone.
				connection = null;
				c.disconnect();
			}
		}

		/**
		 * Reads an ASX playlist: each ENTRY with a REF HREF becomes a stream; its TITLE, ABSTRACT and
		 * AUTHOR give title, description and artist, else the listed track's title and description
		 * are kept. ASX names are case-insensitive.
		 */
		static List<AudioItem> parseAsx(InputStream in, AudioItem listed) throws IOException, XmlPullParserException {
			List<AudioItem> entries = new ArrayList<AudioItem>();
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take it from the XML declaration.
			parser.setInput(in, null);
			boolean inEntry = false;
			String href = "", title = "", abstr = "", author = "";
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if ("entry".equalsIgnoreCase(tag)) {
						inEntry = true;
						// Each ENTRY starts empty, so one entry's values never pass to the next.
						href = title = abstr = author = "";
					} else if (inEntry && "ref".equalsIgnoreCase(tag)) {
						// Only the first REF of an entry is used.
						if (href.length() == 0) href = XmlUtils.getAttributeValue(parser, "href").trim();
					} else if (inEntry && "title".equalsIgnoreCase(tag)) {
						title = XmlUtils.readText(parser).trim();
					} else if (inEntry && "abstract".equalsIgnoreCase(tag)) {
						abstr = XmlUtils.readText(parser).trim();
					} else if (inEntry && "author".equalsIgnoreCase(tag)) {
						author = XmlUtils.readText(parser).trim();
					}
				} else if (event == XmlPullParser.END_TAG && "entry".equalsIgnoreCase(parser.getName())) {
					inEntry = false;
					// An entry without a REF HREF is dropped.
					if (href.length() > 0) {
						entries.add(new AudioItem(href, title.length() > 0 ? title : listed.getTitle(),
								abstr.length() > 0 ? abstr : listed.getDescription(), AudioItem.TrackType.STREAM, author, "", ""));
					}
				}
			}
			// Empty when no entry has a REF, and then the listed stream yields no tracks.
			return entries;
		}
	}

	//=================================================================================================================
	/**
	 * A playlist saved as JSON, with the time it was saved, in the app's private files. load() and
	 * save() check cancelState between tracks and stop early once it is CANCELLED.
	 */
	public static class PlaylistFile {

		public enum CancelState {
			CANCELLED
		}

		/** Set to CANCELLED from another thread to stop a load or save. */
		public volatile CancelState cancelState;
		/** When the file was saved (epoch ms): set by save() and by load(). */
		public volatile long timestamp;

		private JSONObject json;
		private volatile boolean loading;
		private volatile boolean saving;
		private volatile boolean failed;

		public PlaylistFile() {
		}

		/**
		 * When the playlist can't be turned into JSON, hasFailed() is true and save() throws.
		 */
		public PlaylistFile(Playlist playlist) {
			try {
				json = toJson(playlist);
			} catch (JSONException e) {
				failed = true;
			}
		}

		public boolean isLoading() { return loading; }
		public boolean isSaving() { return saving; }

		public boolean isCancelled() {
			return cancelState == CancelState.CANCELLED;
		}

		/** load() found the file unreadable as a playlist, or save() had nothing to write. */
		public boolean hasFailed() {
			return failed;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, a read error IOException; a
		 * file that is no playlist sets hasFailed().
		 */
		public void load(Context context, String fileName) throws IOException {
			loading = true;
			try {
				FileInputStream in = context.openFileInput(fileName);
				StringBuilder text = new StringBuilder();
				try {
					Reader reader = new InputStreamReader(in, "UTF-8");
					char[] buf = new char[4096];
					for (int n; (n = reader.read(buf)) != -1; ) {
						// A cancelled load leaves json unset and failed false, so toPlaylist()
						// returns null.
						if (isCancelled()) return;
						text.append(buf, 0, n);
					}
				} finally {
					in.close();
				}
				try {
					JSONObject o = new JSONObject(text.toString());
					// A missing timestamp or tracks key throws JSONException and marks the file
					// failed.
					timestamp = o.getLong("timestamp");
					JSONArray tracks = o.getJSONArray("tracks");
					for (int i = 0; i < tracks.length(); i++) {
						if (isCancelled()) return;
						JSONObject t = tracks.getJSONObject(i);
						// The result is discarded: this only checks each type name, so an unknown
						// one fails the load (IllegalArgumentException, caught below).
						AudioItem.TrackType.valueOf(t.getString("type"));
					}
					// Kept only once every track has passed the check.
					json = o;
				} catch (JSONException e) {
					failed = true;
				} catch (IllegalArgumentException e) {
					failed = true;
				}
			} finally {
				loading = false;
			}
		}

		/** Writes the playlist with the time now as its timestamp. */
		public void save(Context context, String fileName) throws IOException {
			if (json == null) {
				failed = true;
				throw new IOException("no playlist to save");
			}
			saving = true;
			try {
				long now = System.currentTimeMillis();
				// Written into json itself, so the new timestamp stays in later saves.
				json.put("timestamp", now);
				String text = json.toString();
				// Checked before the file is opened, so a cancelled save leaves the old file
				// untouched. openFileOutput would have emptied it.
				if (isCancelled()) throw new IOException("save cancelled");
				FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					Writer writer = new OutputStreamWriter(out, "UTF-8");
					writer.write(text);
					writer.flush();
				} finally {
					out.close();
				}
				// Updated only after the write has gone through.
				timestamp = now;
			} catch (JSONException e) {
				// Wrapped so callers catch one exception type.
				throw new IOException(e.toString());
			} finally {
				saving = false;
			}
		}

		/** The playlist that load() read, or null when there is none. */
		public Playlist toPlaylist(Context context) {
			if (json == null || failed) return null;
			try {
				JSONObject o = json;
				// toJson leaves out null strings, so a missing key is read back as null here.
				PlaylistBuilder b = new PlaylistBuilder(o.optString("id", null), o.optString("name", null));
				b.folder = o.optString("folder", null);
				b.owner = o.optString("owner", null);
				b.source = o.has("source") ? PlaylistSource.valueOf(o.getString("source")) : null;
				b.order = o.has("order") ? PlaylistOrder.valueOf(o.getString("order")) : null;
				b.repeatMode = o.has("repeatMode") ? RepeatMode.valueOf(o.getString("repeatMode")) : null;
				b.section = o.optString("section", null);
				// 0 when missing.
				b.lines = o.optInt("lines");
				b.repeatFactor = o.optInt("repeatFactor");
				b.nextTrack = o.optInt("nextTrack");
				b.description = o.optString("description", null);
				b.category = o.optString("category", null);
				b.creationTime = o.optLong("creationTime");
				b.author = o.optString("author", null);
				b.thumbnail = o.optString("thumbnail", null);
				b.creator = o.optString("creator", null);
				b.genre = o.optString("genre", null);
				b.language = o.optString("language", null);
				b.station = o.optString("station", null);
				b.imageUrl = o.optString("imageUrl", null);
				List<AudioItem> items = new ArrayList<AudioItem>();
				JSONArray tracks = o.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					// put() with a null value stores no key, so a null field of a saved track
					// comes back as "".
					items.add(new AudioItem(t.optString("uri"), t.optString("title"), t.optString("description"),
							AudioItem.TrackType.valueOf(t.getString("type")),
							t.optString("artist"), t.optString("album"), t.optString("year")));
				}
				// the saved tracks are already expanded
				return new Playlist(b, items);
			} catch (JSONException e) {
				return null;
			}
		}

		/**
		 * The current index, player state and shuffle permutation are not saved; a loaded SHUFFLE
		 * playlist draws a new order.
		 */
		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject o = new JSONObject();
			o.putOpt("id", p.id);
			o.putOpt("name", p.name);
			o.putOpt("folder", p.folder);
			o.putOpt("owner", p.owner);
			if (p.source != null) o.put("source", p.source.name());
			// order and repeatMode can change after construction, so they are read under the
			// playlist's lock; the other fields are final.
			o.put("order", p.getOrder().name());
			synchronized (p) {
				o.put("repeatMode", p.repeatMode.name());
			}
			o.putOpt("section", p.section);
			o.put("lines", p.lines);
			o.put("repeatFactor", p.repeatFactor);
			o.put("nextTrack", p.nextTrack);
			o.putOpt("description", p.description);
			o.putOpt("category", p.category);
			o.put("creationTime", p.creationTime);
			o.putOpt("author", p.author);
			o.putOpt("thumbnail", p.thumbnail);
			o.putOpt("creator", p.creator);
			o.putOpt("genre", p.genre);
			o.putOpt("language", p.language);
			o.putOpt("station", p.station);
			o.putOpt("imageUrl", p.imageUrl);
			JSONArray tracks = new JSONArray();
			// Read without the lock, since items never change.
			for (AudioItem item : p.items) {
				JSONObject t = new JSONObject();
				t.put("uri", item.getUri());
				t.put("title", item.getTitle());
				t.put("description", item.getDescription());
				t.put("type", item.getTrackType().name());
				t.put("artist", item.getArtist());
				t.put("album", item.getAlbum());
				t.put("year", item.getYear());
				tracks.put(t);
			}
			o.put("tracks", tracks);
			return o;
		}
	}
}
