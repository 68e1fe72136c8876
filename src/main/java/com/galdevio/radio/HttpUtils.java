/*
 * Fetches over HTTP in steps a caller takes in order: openConnection checks the status,
 * matchesContentType checks the type, and download copies the body to a file and disconnects. A
 * caller that stops after the first two steps must disconnect the connection itself, since only
 * download and a failed status do so.
 */
package com.galdevio.radio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/** HTTP GET helpers for FileDownloader. */
public class HttpUtils {
	/** Follows a download; onProgress returning true stops it. */
	public interface ProgressListener {
		/** How many bytes to read at a time; asked after setTotalBytes. */
		int bufferSize();

		/**
		 * Called after each write with the running total, e.g. reads of 8192 and then 3000 bytes
		 * give 8192, then 11192.
		 */
		boolean onProgress(long bytesSoFar);

		/** The size the server gives, or -1 when it gives none. */
		void setTotalBytes(long totalBytes);
	}

	/**
	 * Connects a GET of url asking for the accept type, with the extra headers if any. Returns null
	 * when the server answers with other than 2xx.
	 */
	public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
			int connectTimeoutMs, int readTimeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// getResponseCode sends the request and waits; integer division keeps the status class, so
		// 204 gives 2 and passes, while 304 or 404 give 3 or 4 and end in null.
		if (connection.getResponseCode() / 100 != 2) {
			connection.disconnect();
			return null;
		}
		return connection;
	}

	/** Whether the response's content type, without its parameters, is one of the types. */
	public static boolean matchesContentType(HttpURLConnection connection, Collection<String> types) {
		String type = connection.getContentType();
		if (type == null) {
			return false;
		}
		// A header such as "audio/mpeg; charset=x" becomes "audio/mpeg", which is then compared
		// without regard to case.
		type = type.split(";")[0].trim();
		for (String t : types) {
			if (t.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the response body to file, telling the listener after each read. A download that is
	 * stopped or fails leaves no file behind.
	 */
	public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		// getContentLength gives -1 when the server sends no length, and that -1 is what the
		// listener is told.
		listener.setTotalBytes(connection.getContentLength());
		byte[] buffer = new byte[listener.bufferSize()];
		long bytesSoFar = 0;
		boolean done = false;
		// The file is created before the body is read; from here on the finally block closes it
		// and disconnects, and deletes the file unless the loop reached the end of the stream.
		OutputStream out = new FileOutputStream(file);
		try {
			InputStream in = connection.getInputStream();
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				bytesSoFar += n;
				if (listener.onProgress(bytesSoFar)) {
					return;
				}
			}
			done = true;
		} finally {
			out.close();
			connection.disconnect();
			if (!done) {
				file.delete();
			}
		}
	}
}
