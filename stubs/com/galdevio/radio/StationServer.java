/*
 * Serves the app's station and podcast URLs on the loopback address. Unlike a SHOUTcast server,
 * /stream answers a plain HTTP 200 with no ICY headers and no in-stream titles.
 */
package com.galdevio.radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the radio station and podcast feed server that the app's URLs point at, which can't
 * be had here. Tests and the README's start command run it; it listens on 127.0.0.1 only.
 * <p>
 * It serves the Ogg Vorbis files of its folder: {@code /stream} plays them one after another as a
 * live stream, {@code /7.html} gives the SHOUTcast v1 stats of that stream, {@code /podcast.xml}
 * is an RSS 2.0 feed with one episode a file and {@code /files/NAME} gives a file's bytes.
 */
public class StationServer {
	/** The one port the app's track URLs name. */
	public static final int PORT = 8777;
	/** How many listeners the stream takes at once; more are turned away. */
	private static final int MAX_LISTENERS = 32;
	/** How long one {@code /stream} response lasts at most. */
	private static final long STREAM_MILLIS = 30000;
	/** The stream is sent in pieces of this much play time, each in its time. */
	private static final long PIECE_MILLIS = 250;
	/** The first episode's date in the feed; each next file is a day later. */
	private static final long FIRST_EPISODE = 1704110400000L; // Mon, 01 Jan 2024 12:00:00 GMT
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private final File folder;
	/** The open {@code /stream} connections, oldest first; also the lock of the listener counts. */
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private final Set<String> listenerAddresses = new HashSet<>();
	private int peakListeners;
	private HttpServer server;
	private ExecutorService executor;

	/** One open {@code /stream} connection and the file it is being sent. */
	private static class Listener {
		volatile File file;
	}

	public StationServer(File folder) {
		this.folder = folder;
	}

	/** Binds 127.0.0.1:port and starts serving. */
	public synchronized StationServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "StationServer");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	/** Stops serving and ends the open connections. */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			try {
				executor.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			executor = null;
		}
	}

	public int getCurrentListeners() {
		return listeners.size();
	}

	public int getPeakListeners() {
		synchronized (listeners) {
			return peakListeners;
		}
	}

	public int getUniqueListeners() {
		synchronized (listeners) {
			return listenerAddresses.size();
		}
	}

	public int getMaxListeners() {
		return MAX_LISTENERS;
	}

	/** The bit rate of the song now playing, in kbit/s. */
	public int getBitrate() {
		return bitrate(nowPlaying());
	}

	/** The title of the song now playing. */
	public String getSongTitle() {
		return title(nowPlaying());
	}

	/** The SHOUTcast v1 stats line, with the song now playing. */
	private String stats() {
		File song = nowPlaying();
		return getCurrentListeners() + "," + getStreamStatus() + "," + getPeakListeners() + "," + getMaxListeners()
				+ "," + getUniqueListeners() + "," + bitrate(song) + "," + title(song);
	}

	/** 1 while the stream has something to play, 0 otherwise. */
	private int getStreamStatus() {
		return audioFiles().isEmpty() ? 0 : 1;
	}

	/** The file being sent to the most recent listener, or the first file when none listens. */
	private File nowPlaying() {
		for (int i = listeners.size() - 1; i >= 0; i--) {
			File file = listeners.get(i).file;
			if (file != null)
				return file;
		}
		List<File> files = audioFiles();
		return files.isEmpty() ? null : files.get(0);
	}

	/** The folder's Ogg files that aren't empty, sorted by name. */
	private List<File> audioFiles() {
		List<File> files = new ArrayList<>();
		File[] all = folder.listFiles();
		if (all != null)
			for (File file : all)
				if (file.isFile() && file.getName().endsWith(".ogg") && file.length() > 0)
					files.add(file);
		files.sort((a, b) -> a.getName().compareTo(b.getName()));
		return files;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/stream"))
				stream(exchange);
			else if (path.equals("/7.html"))
				send(exchange, 200, "text/html", "<html><body>" + stats() + "</body></html>");
			else if (path.equals("/podcast.xml"))
				send(exchange, 200, "application/rss+xml; charset=utf-8", feed(exchange));
			else if (path.startsWith("/files/"))
				file(exchange, path.substring("/files/".length()));
			else
				send(exchange, 404, "text/plain", "Not found\n");
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** Plays the folder's files in a loop, in pieces at play speed, until time is up or the listener leaves. */
	private void stream(HttpExchange exchange) throws IOException {
		List<File> files = audioFiles();
		if (files.isEmpty()) {
			send(exchange, 503, "text/plain", "Nothing to play\n");
			return;
		}
		Listener listener = new Listener();
		boolean full;
		synchronized (listeners) {
			full = listeners.size() >= MAX_LISTENERS;
			if (!full) {
				listeners.add(listener);
				peakListeners = Math.max(peakListeners, listeners.size());
				listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
			}
		}
		if (full) {
			send(exchange, 503, "text/plain", "Server full\n");
			return;
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.getResponseHeaders().set("Cache-Control", "no-cache");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// A live SHOUTcast stream runs until the listener hangs up; this response stops after
			// STREAM_MILLIS, so clients see the stream end.
			long end = System.currentTimeMillis() + STREAM_MILLIS;
			// Each connection walks the files from index 0 on its own, so two listeners hear
			// different points, unlike one shared live broadcast.
			for (int i = 0; System.currentTimeMillis() < end; i = (i + 1) % files.size()) {
				listener.file = files.get(i);
				byte[] bytes = Files.readAllBytes(files.get(i).toPath());
				int pieces = (int) Math.max(1, Math.ceil(seconds(bytes) * 1000 / PIECE_MILLIS));
				int pieceSize = (bytes.length + pieces - 1) / pieces;
				for (int offset = 0; offset < bytes.length && System.currentTimeMillis() < end; offset += pieceSize) {
					out.write(bytes, offset, Math.min(pieceSize, bytes.length - offset));
					out.flush();
					Thread.sleep(PIECE_MILLIS);
				}
			}
			out.close();
		} catch (InterruptedException e) {
			// stopped
		} catch (IOException e) {
			// the listener left
		} finally {
			listeners.remove(listener);
		}
	}

	/** The RSS 2.0 feed: one item a file, its enclosure on this server. */
	private String feed(HttpExchange exchange) throws IOException {
		String base = "http://" + host(exchange);
		String station = title(folder.getAbsoluteFile().toPath().normalize().toFile());
		List<File> files = audioFiles();
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<rss version=\"2.0\"><channel>\n");
		xml.append("<title>").append(escape(station)).append("</title>\n");
		xml.append("<link>").append(escape(base + "/podcast.xml")).append("</link>\n");
		xml.append("<description>").append(escape(files.size() + " episodes of " + station)).append("</description>\n");
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			String url = base + "/files/" + file.getName();
			byte[] bytes = Files.readAllBytes(file.toPath());
			double seconds = seconds(bytes);
			xml.append("<item>\n");
			xml.append("<title>").append(escape(title(file))).append("</title>\n");
			xml.append("<description>").append(escape(title(file) + ": " + String.format(Locale.US, "%.1f", seconds)
					+ " s of Ogg Vorbis at " + bitrate(bytes, seconds) + " kbit/s")).append("</description>\n");
			xml.append("<enclosure url=\"").append(escape(url)).append("\" length=\"").append(bytes.length)
					.append("\" type=\"audio/ogg\"/>\n");
			xml.append("<pubDate>").append(rfc822.format(new Date(FIRST_EPISODE + i * DAY))).append("</pubDate>\n");
			xml.append("<author>").append(escape(station)).append("</author>\n");
			xml.append("<guid isPermaLink=\"false\">").append(escape(file.getName())).append("</guid>\n");
			xml.append("</item>\n");
		}
		xml.append("</channel></rss>\n");
		return xml.toString();
	}

	/** The host and port the request came in on, or the server's own address. */
	private String host(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host != null && host.matches("[A-Za-z0-9.\\-\\[\\]:]+"))
			return host;
		InetSocketAddress address = exchange.getLocalAddress();
		return address.getAddress().getHostAddress() + ":" + address.getPort();
	}

	/** A file of the folder, whole. */
	private void file(HttpExchange exchange, String name) throws IOException {
		File file = null;
		for (File audio : audioFiles())
			if (audio.getName().equals(name))
				file = audio;
		if (file == null) {
			send(exchange, 404, "text/plain", "Not found\n");
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
		exchange.sendResponseHeaders(200, file.length());
		Files.copy(file.toPath(), exchange.getResponseBody());
	}

	/** {@code morning-show.ogg} -> {@code Morning Show}; "" for no file. */
	static String title(File file) {
		if (file == null)
			return "";
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		StringBuilder title = new StringBuilder();
		for (String word : (dot > 0 ? name.substring(0, dot) : name).split("[-_ ]+")) {
			if (word.isEmpty())
				continue;
			if (title.length() > 0)
				title.append(' ');
			title.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return title.toString();
	}

	private static int bitrate(File file) {
		if (file == null)
			return 0;
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			return bitrate(bytes, seconds(bytes));
		} catch (IOException e) {
			return 0;
		}
	}

	/** Size in bits over play time, in kbit/s. */
	private static int bitrate(byte[] bytes, double seconds) {
		return seconds > 0 ? (int) Math.round(bytes.length * 8 / seconds / 1000) : 0;
	}

	/**
	 * The play time of Ogg Vorbis bytes: the last page's granule position (samples) over the sample
	 * rate in the identification header, the first page's packet; 0 when they can't be read.
	 */
	static double seconds(byte[] bytes) {
		ByteBuffer ogg = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		long rate = 0;
		long granule = -1;
		int page = 0;
		while (page + 27 <= bytes.length && bytes[page] == 'O' && bytes[page + 1] == 'g' && bytes[page + 2] == 'g'
				&& bytes[page + 3] == 'S') {
			int segments = bytes[page + 26] & 0xff;
			int data = page + 27 + segments;
			int size = 0;
			for (int i = 0; i < segments && page + 27 + i < bytes.length; i++)
				size += bytes[page + 27 + i] & 0xff;
			if (page == 0 && data + 16 <= bytes.length && bytes[data] == 1
					&& new String(bytes, data + 1, 6, StandardCharsets.US_ASCII).equals("vorbis"))
				rate = ogg.getInt(data + 12) & 0xffffffffL;
			long position = ogg.getLong(page + 6);
			if (position >= 0)
				granule = position;
			page = data + size;
		}
		return rate > 0 && granule > 0 ? (double) granule / rate : 0;
	}

	/** Escapes XML text and attribute values. */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/** Runs the server on {@link #PORT} with the folder {@code args[0]} (default stubs/station) until killed. */
	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/station");
		new StationServer(folder).start(PORT);
		System.out.println("StationServer on http://127.0.0.1:" + PORT + "/ serving " + folder);
	}
}
