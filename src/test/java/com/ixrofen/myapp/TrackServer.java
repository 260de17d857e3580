package com.ixrofen.myapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the tracks' host: serves bytes from memory on this machine's loopback and points
 * the JVM's HTTP proxy setting at itself, so the tracks' URLs (any host) reach it.
 */
final class TrackServer implements AutoCloseable {
	private final HttpServer server;
	/**
	 * Both maps share one key, the URL path; they are concurrent because serve runs on the
	 * caller's thread while handle runs on the server's dispatcher.
	 */
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	private final Map<String, String> types = new ConcurrentHashMap<>();

	TrackServer() throws IOException {
		// Port 0 asks the system for a free port; backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		// These properties affect only http URLs, not https.
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Serves body with the given content type at path (the URL's path, whatever its host). */
	TrackServer serve(String path, byte[] body, String type) {
		// Serving a path again replaces both its body and its type.
		bodies.put(path, body);
		types.put(path, type);
		return this;
	}

	/** Serves each tagged MP3 of the test resources' tracks/ folder at /name. */
	TrackServer serveTracks(String... names) throws IOException {
		for (String name : names) {
			serve("/" + name, track(name), "audio/mpeg");
		}
		return this;
	}

	static byte[] track(String name) throws IOException {
		try (InputStream in = TrackServer.class.getResourceAsStream("/tracks/" + name)) {
			return in.readAllBytes();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		// The query string is dropped, so /a.mp3?x=1 is served the body for /a.mp3.
		String path = exchange.getRequestURI().getPath();
		byte[] body = bodies.get(path);
		if (body == null) {
			// Length -1 tells HttpServer to send no response body.
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", types.get(path));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	@Override
	public void close() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// Zero means no grace period for exchanges still in progress.
		server.stop(0);
	}
}
