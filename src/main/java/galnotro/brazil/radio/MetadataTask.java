package galnotro.brazil.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status from its server's SHOUTcast v1 status page, scheme://host:port/7.html,
 * whose body holds CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Executed with the stream's address; the listener gets ShoutcastMetadata.empty() when the page can't be had.
 */
public class MetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {

	public interface MetadataListener {
		void onMetadataLoaded(ShoutcastMetadata metadata);
	}

	/**
	 * Milliseconds, applied to connecting and to each read.
	 */
	private static final int TIMEOUT = 15000;

	private final MetadataListener listener;

	public MetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... urls) {
		try {
			final URL stream = new URL(urls[0]);
			final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			// urls[0] must be an http or https address, or this cast throws ClassCastException,
			// which is not an IOException.
			final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				// SHOUTcast v1 servers give the status page only to a browser; others get the stream
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return ShoutcastMetadata.empty();
				return parse(read(connection.getInputStream(), charset(connection.getContentType())));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return ShoutcastMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		listener.onMetadataLoaded(metadata);
	}

	private static ShoutcastMetadata parse(String page) {
		final int start = page.indexOf("<body>");
		// Searched from start, so a "</body>" before "<body>" is not taken. When start is -1 the
		// search runs from 0, and the test below rejects it.
		final int end = page.indexOf("</body>", start);
		if (start < 0 || end < 0)
			return ShoutcastMetadata.empty();
		// The song title is the last field and may itself hold commas
		final String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
			return ShoutcastMetadata.empty();
		try {
			// A single number field that is not a plain integer makes the whole status empty.
			return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return ShoutcastMetadata.empty();
		}
	}

	// The charset named in the Content-Type, else HTTP's default ISO-8859-1
	private static String charset(String contentType) {
		if (contentType != null) {
			// Lower-cased only to find the parameter; the value is cut from the original, e.g.
			// "text/html; Charset=UTF-8" gives "UTF-8".
			final int at = contentType.toLowerCase(Locale.US).indexOf("charset=");
			if (at >= 0)
				return contentType.substring(at + "charset=".length()).split(";")[0].trim();
		}
		return "ISO-8859-1";
	}

	private static String read(InputStream in, String charset) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			// An unknown charset name throws UnsupportedEncodingException, an IOException, so the
			// status comes back empty.
			return out.toString(charset);
		} finally {
			in.close();
		}
	}
}
