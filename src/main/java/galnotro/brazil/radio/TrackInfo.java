package galnotro.brazil.radio;

/** A track's tags; each is null when the file has none. */
public class TrackInfo {

	private final String artist;
	private final String album;
	private final String year;

	/**
	 * Built only within this package; any tag may be null and callers must check.
	 */
	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}
}
