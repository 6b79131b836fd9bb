/*
 * Sends one local file to a URL as a single-part multipart/form-data POST, streaming it in chunks
 * and reporting the outcome only through the log.
 */
package com.syrorio.rewinder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads a file as a multipart/form-data POST.
 */
public class HttpPost {

	Logger log = LoggerFactory.getLogger(HttpPost.class);

	/**
	 * Posts the file under the given name; a failure is logged, not thrown.
	 */
	public void sendFile(String url, String file, String name) {
		// The timestamp makes the boundary differ on each call; a boundary that appeared inside
		// the file's bytes would end the part early.
		String boundary = "----upload" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Chunk length 0 lets the connection choose the chunk size, so the file is streamed
			// without being buffered whole.
			conn.setChunkedStreamingMode(0);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes("--" + boundary + "\r\n");
			// Encoded as UTF-8 because writeBytes keeps only each char's low byte, which would
			// garble a non-ASCII name.
			out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n").getBytes("UTF-8"));
			out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
			InputStream in = new FileInputStream(new File(file));
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			out.writeBytes("\r\n--" + boundary + "--\r\n");
			out.close();

			int code = conn.getResponseCode();
			conn.disconnect();
			// Integer division keeps the status class: 201 gives 2 and counts as success, while
			// 404 gives 4 and is logged as a failure.
			if (code / 100 != 2)
				log.error("upload of " + file + " to " + url + " failed: HTTP " + code);
			else
				log.info("uploaded " + file + " as " + name);
		} catch (Exception ex) {
			log.error("upload of " + file + " to " + url + " failed: " + ex);
		}
	}
}
