// Stand-in for the share server: stores uploaded portal files under a key and serves them back (JDK only).
package share;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ShareServer {
	private static final Map<String, byte[]> portals = new ConcurrentHashMap<String, byte[]>();
	private static final AtomicInteger next_key = new AtomicInteger(1);

	/** Usage: java stubs/share/ShareServer.java PORT */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])));
		System.out.println("Share server on port " + server.getAddress().getPort());
	}

	public static HttpServer start(InetSocketAddress address) throws IOException {
		HttpServer server = HttpServer.create(address, 0);
		server.createContext("/upload.php", ShareServer::upload);
		server.createContext("/Portals/", ShareServer::download);
		server.start();
		return server;
	}

	private static void upload(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String content_type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] file = null;
		if ("POST".equals(exchange.getRequestMethod()) && content_type != null && content_type.contains("boundary=")) {
			file = filePart(body, boundary(content_type));
		}
		if (file == null) {
			reply(exchange, 400, new byte[0]);
			return;
		}
		String key = "p" + next_key.getAndIncrement();
		portals.put(key, file);
		reply(exchange, 200, key.getBytes(StandardCharsets.US_ASCII));
	}

	private static void download(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/Portals/".length());
		byte[] file = name.endsWith(".pp") ? portals.get(name.substring(0, name.length() - 3)) : null;
		if (file == null) {
			reply(exchange, 404, new byte[0]);
		} else {
			reply(exchange, 200, file);
		}
	}

	private static String boundary(String content_type) {
		String boundary = content_type.substring(content_type.indexOf("boundary=") + 9);
		if (boundary.indexOf(';') >= 0) {
			boundary = boundary.substring(0, boundary.indexOf(';'));
		}
		return boundary.trim().replace("\"", "");
	}

	/** The bytes of the part named "file", or null. */
	private static byte[] filePart(byte[] body, String boundary) {
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(data, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-')) {
				break;
			}
			int headers_end = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = headers_end < 0 ? -1 : indexOf(data, delimiter, headers_end + 4);
			if (next < 0) {
				break;
			}
			String headers = new String(data, start, headers_end - start, StandardCharsets.ISO_8859_1);
			if (headers.toLowerCase().matches("(?s).*content-disposition:[^\r\n]*[; ]name=\"file\".*")) {
				return Arrays.copyOfRange(data, headers_end + 4, next);
			}
			pos = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
