package galnotro.brazil.radio;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * STAND-IN for the stations' stream servers, which can't be had. Plain JDK (no android classes), run on the
 * host: java -cp target/classes galnotro.brazil.radio.StationStreamServer "song title" bitrate [maxListeners]
 * It serves each station's address on localhost, one port each (18056 18060 18062 18065 18066 18067 18068
 * 18071): /stream is an endless WAV of a 440 Hz tone that it makes itself, paced to the given bitrate;
 * /7.html is the SHOUTcast v1 status page that MetadataTask reads, its listener figures counted from the
 * /stream connections it is serving, the song title and bitrate those given at start; /stream.asx is the
 * station's playlist that its playlist manager expands: one entry, the station's /stream, titled with its name.
 */
public class StationStreamServer implements Closeable {

	static final int[] STATION_PORTS = { 18056, 18060, 18062, 18065, 18066, 18067, 18068, 18071 };

	private static final int CHUNKS_PER_SECOND = 10;

	private final ServerSocket serverSocket;
	private final String songTitle;
	private final int bitrate;
	private final int maxListeners;
	private final Map<Socket, InetAddress> listeners = new HashMap<>();
	private int peakListeners;

	/** Starts serving on the given port of localhost (0: any free port); bitrate in kbit/s. */
	public StationStreamServer(int port, String songTitle, int bitrate, int maxListeners) throws IOException {
		this.songTitle = songTitle;
		this.bitrate = bitrate;
		this.maxListeners = maxListeners;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		start(this::accept);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		serverSocket.close();
		synchronized (listeners) {
			for (Socket socket : listeners.keySet())
				socket.close();
		}
	}

	private static void start(Runnable job) {
		final Thread thread = new Thread(job);
		thread.setDaemon(true);
		thread.start();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				start(() -> serve(socket));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try {
			final BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(),
					StandardCharsets.ISO_8859_1));
			final String line = request.readLine();
			String header = line;
			while (header != null && header.length() > 0)
				header = request.readLine();
			final String[] parts = line == null ? new String[0] : line.split(" ");
			final String path = parts.length > 1 ? parts[1] : "";
			final OutputStream out = socket.getOutputStream();
			if (path.equals("/7.html"))
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n\r\n<html><body>" + status()
						+ "</body></html>").getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/stream"))
				stream(socket, out);
			else if (path.equals("/stream.asx"))
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: video/x-ms-asf\r\n\r\n<asx version=\"3.0\"><entry><title>Radio 1075"
						+ (getPort() - 18000) + "</title><ref href=\"http://localhost:" + getPort() + "/stream\"/></entry></asx>")
						.getBytes(StandardCharsets.UTF_8));
			else
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			// the listener went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	// CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
	private String status() {
		synchronized (listeners) {
			// STATUS is always 1 here, whereas a SHOUTcast server gives 0 while no source feeds
			// it.
			return listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
					+ new HashSet<>(listeners.values()).size() + "," + bitrate + "," + songTitle;
		}
	}

	private void stream(Socket socket, OutputStream out) throws IOException {
		synchronized (listeners) {
			if (listeners.size() >= maxListeners) {
				out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			listeners.put(socket, socket.getInetAddress());
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			// 16-bit mono PCM whose sample rate makes the stream's bitrate the one announced
			final int sampleRate = bitrate * 1000 / 16;
			// A SHOUTcast v1 server answers ICY 200 OK and relays its source's MP3 or AAC. This
			// one answers HTTP/1.0 with a WAV tone.
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nicy-br: " + bitrate + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(wavHeader(sampleRate));
			final byte[] chunk = new byte[sampleRate / CHUNKS_PER_SECOND * 2];
			final InputStream in = socket.getInputStream();
			socket.setSoTimeout(1000 / CHUNKS_PER_SECOND);
			long sample = 0;
			while (true) {
				for (int i = 0; i < chunk.length; i += 2, sample++) {
					final int value = (int) (8000 * Math.sin(2 * Math.PI * 440 * sample / sampleRate));
					chunk[i] = (byte) value;
					chunk[i + 1] = (byte) (value >> 8);
				}
				out.write(chunk);
				out.flush();
				// Waiting for the listener to hang up paces the stream and notices at once when it does
				try {
					if (in.read() == -1)
						return;
				} catch (SocketTimeoutException e) {
					// time for the next chunk
				}
			}
		} finally {
			synchronized (listeners) {
				listeners.remove(socket);
			}
		}
	}

	// A RIFF/WAVE header whose sizes are left at their maximum: the data never ends
	private static byte[] wavHeader(int sampleRate) {
		final byte[] header = new byte[44];
		put(header, 0, "RIFF");
		putInt(header, 4, 0xFFFFFFFF);
		put(header, 8, "WAVEfmt ");
		putInt(header, 16, 16);
		header[20] = 1; // PCM
		header[22] = 1; // mono
		putInt(header, 24, sampleRate);
		putInt(header, 28, sampleRate * 2);
		header[32] = 2; // bytes per frame
		header[34] = 16; // bits per sample
		put(header, 36, "data");
		putInt(header, 40, 0xFFFFFFFF);
		return header;
	}

	private static void put(byte[] bytes, int at, String text) {
		System.arraycopy(text.getBytes(StandardCharsets.ISO_8859_1), 0, bytes, at, text.length());
	}

	private static void putInt(byte[] bytes, int at, int value) {
		for (int i = 0; i < 4; i++)
			bytes[at + i] = (byte) (value >> (8 * i));
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java -cp target/classes galnotro.brazil.radio.StationStreamServer"
					+ " \"song title\" bitrate-kbps [max-listeners]");
			System.exit(2);
		}
		final int maxListeners = args.length > 2 ? Integer.parseInt(args[2]) : 32;
		for (int port : STATION_PORTS) {
			new StationStreamServer(port, args[0], Integer.parseInt(args[1]), maxListeners);
			System.out.println("Radio1075" + (port - 18000) + ": playlist http://localhost:" + port + "/stream.asx, stream "
					+ "http://localhost:" + port + "/stream, status http://localhost:" + port + "/7.html");
		}
		// The servers' threads are daemons: serve until stopped
		Thread.currentThread().join();
	}
}
