/*
 * Shares one lazily started HTTP server among all tests in the JVM. route() registers a path and
 * returns its full URL, so callers need not know the port the system chose.
 */
package it.valvomex.tlib;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the library's tests on 127.0.0.1: each path its content type and body. The type
 * "redirect" answers 302 to the body; "echo" answers the request's method, query, Authorization
 * header and body. Bodies are ISO-8859-1, byte for byte.
 */
public class LocalServer {
	/**
	 * Created on the first route() call; route() is synchronized on the class so that two tests
	 * cannot start two servers.
	 */
	private static HttpServer server;
	private static final Map<String, String[]> routes = new ConcurrentHashMap<>();
	/**
	 * Raw query of the latest request; volatile because the server's thread writes it and test
	 * threads read it.
	 */
	public static volatile String lastQuery;

	public static synchronized String route(String path, String type, String body) throws IOException {
		if (server == null) {
			// Port 0 lets the system pick a free port; backlog 0 takes the system default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				String[] route = routes.get(ex.getRequestURI().getPath());
				lastQuery = ex.getRequestURI().getRawQuery();
				// The body is read before answering because an echo route sends it back.
				byte[] request = ex.getRequestBody().readAllBytes();
				// A path with no route gets 404 and "not found"; a "redirect" route gets 302 with
				// its body as Location; all others get 200.
				int status = route == null ? 404 : route[0].equals("redirect") ? 302 : 200;
				String answer = route == null ? "not found" : route[1];
				if (status == 302)
					ex.getResponseHeaders().set("Location", answer);
				else if (route != null && route[0].equals("echo"))
					answer = ex.getRequestMethod() + " " + lastQuery + " " + ex.getRequestHeaders().getFirst("Authorization") + " "
							+ new String(request, StandardCharsets.ISO_8859_1);
				else if (route != null)
					ex.getResponseHeaders().set("Content-Type", route[0]);
				// ISO-8859-1 maps each char 0–255 to one byte, so binary data kept in a String,
				// such as the PNG in the cache test, goes out unchanged.
				byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
				ex.sendResponseHeaders(status, bytes.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(bytes);
				}
			});
			server.start();
		}
		// Registering a path again replaces its earlier route.
		routes.put(path, new String[] { type, body });
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static void remove(String path) {
		// A removed path answers 404 from then on.
		routes.remove(path);
	}
}
