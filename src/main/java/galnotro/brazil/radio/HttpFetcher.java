package galnotro.brazil.radio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/** HTTP helpers of FileDownloader: open a connection, check its content type, copy its body to a file. */
public class HttpFetcher {

	/**
	 * Receives the bytes read as they come, and the response's length (-1 when unknown) after each;
	 * onProgress returns true to stop the transfer.
	 */
	public interface HttpDownloadCallback {
		void onBytesRead(long bytesRead);

		boolean onProgress(long bytesTotal);
	}

	/**
	 * Opens a connection with the Accept header and the other request headers given (either may be
	 * null). Returns null when the url is not an http(s) one.
	 */
	public static HttpURLConnection openConnection(String spec, String accept, Map<String, String> headers,
			int connectTimeout, int readTimeout) throws IOException {
		final URLConnection connection = new URL(spec).openConnection();
		// A file: or jar: url opens another kind of connection, so callers must handle null.
		if (!(connection instanceof HttpURLConnection)) return null;
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (accept != null) connection.setRequestProperty("Accept", accept);
		if (headers != null) {
			// Set after Accept, so an "Accept" entry in the map replaces the accept argument.
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		}
		return (HttpURLConnection) connection;
	}

	/** Whether the response's media type (without its parameters) is one of the types given. */
	public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
		final String contentType = connection.getContentType();
		// A response with no Content-Type never matches.
		if (contentType == null) return false;
		// e.g. "text/html; charset=UTF-8" gives "text/html", compared ignoring case.
		final String mediaType = contentType.split(";")[0].trim();
		for (String type : types) {
			if (type.equalsIgnoreCase(mediaType)) return true;
		}
		return false;
	}

	/**
	 * Copies the response body to the file, reporting each block read. When the callback asks to
	 * stop, the part written is deleted. An error status throws as getInputStream does.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file, HttpDownloadCallback callback)
			throws IOException {
		try {
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			boolean stopped = false;
			try {
				final byte[] buffer = new byte[8192];
				// -1 when the server sends no length or the length exceeds an int.
				final long total = connection.getContentLength();
				int n;
				// stopped is tested first, so no further block is read once the callback asks to
				// stop.
				while (!stopped && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					if (callback != null) {
						callback.onBytesRead(n);
						stopped = callback.onProgress(total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// Deleted only after both streams are closed.
			if (stopped) file.delete();
		} finally {
			// Runs even when getInputStream throws for an error status.
			connection.disconnect();
		}
	}
}
