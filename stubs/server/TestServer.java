/*
 * Stand-in for the test server (test-server.example: files on port 80, uploads at :3001/upload) and
 * the crash-report server (crash-reports.example:6988), which can't be had here. JDK only.
 * It serves the files of one folder, stores each multipart upload there under its file name, and
 * stores each crash report that ACRA PUTs as crash-<report id>.json in the same folder.
 *
 * Start: java stubs/server/TestServer.java FOLDER   (ports 80, 3001 and 6988; stubs/hosts maps the
 * two names to 127.0.0.1). The tests start it in-process with start().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class TestServer {

	final File folder;
	final HttpServer[] servers = new HttpServer[3];

	TestServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "."), 80, 3001, 6988);
		System.out.println("test server up");
	}

	public static TestServer start(File folder, int filesPort, int uploadPort, int crashPort) throws IOException {
		folder.mkdirs();
		TestServer ts = new TestServer(folder);
		ts.servers[0] = ts.serve(filesPort, "/", ts::file);
		ts.servers[1] = ts.serve(uploadPort, "/upload", ts::upload);
		ts.servers[2] = ts.serve(crashPort, "/", ts::crashReport);
		return ts;
	}

	public void stop() {
		for (HttpServer s : servers)
			s.stop(0);
	}

	interface Handler {
		int handle(HttpExchange ex, byte[] body) throws IOException;
	}

	HttpServer serve(int port, String path, Handler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, ex -> {
			try (InputStream in = ex.getRequestBody()) {
				int code = handler.handle(ex, in.readAllBytes());
				if (code != 200)
					ex.sendResponseHeaders(code, -1);
			} catch (Exception e) {
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		server.start();
		return server;
	}

	int file(HttpExchange ex, byte[] body) throws IOException {
		File f = new File(folder, new File(ex.getRequestURI().getPath()).getName());
		if (!"GET".equals(ex.getRequestMethod()) || !f.isFile())
			return 404;
		ex.sendResponseHeaders(200, f.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(f.toPath(), out);
		}
		return 200;
	}

	/** multipart/form-data: each part with a filename is stored under that name */
	int upload(HttpExchange ex, byte[] body) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (!"POST".equals(ex.getRequestMethod()) || type == null || !type.contains("boundary="))
			return 400;
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		int stored = 0;
		for (int at = indexOf(body, boundary, 0); at >= 0; ) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
			int next = indexOf(body, boundary, at + boundary.length);
			if (headersEnd < 0 || next < 0)
				break;
			String headers = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
			int fn = headers.indexOf("filename=\"");
			if (fn >= 0) {
				String name = new File(headers.substring(fn + 10, headers.indexOf('"', fn + 10))).getName();
				Files.write(new File(folder, name).toPath(), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
				stored++;
			}
			at = next;
		}
		return stored > 0 ? 201 : 400;
	}

	int crashReport(HttpExchange ex, byte[] body) throws IOException {
		if (!"PUT".equals(ex.getRequestMethod()) && !"POST".equals(ex.getRequestMethod()))
			return 405;
		String id = new File(ex.getRequestURI().getPath()).getName();
		Files.write(new File(folder, "crash-" + id + ".json").toPath(), body);
		return 201;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
