/*
 * Stand-in for the map download server that DirectMapsProvider names (it can't be reached from
 * here). It serves a folder over HTTP: a folder as a directory listing (a "Parent Directory" link
 * first, then the sub-folders ending with "/", then the files), a file with its length, 404 for
 * anything else. The app reaches it through the JVM's http.proxyHost/http.proxyPort settings, so the
 * request path of the app's URL is looked up under the folder:
 * http://download.mapsforge.org/maps/v3/ is <folder>/maps/v3/.
 *
 * Start: java stubs/mapserver/MapServer.java <folder> [port]
 */
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class MapServer implements HttpHandler {
	private final File root;

	private MapServer(File root) {
		this.root = root;
	}

	/** Serves the folder on 127.0.0.1 at the given port (0: any free port, see getAddress()). */
	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new MapServer(folder.getCanonicalFile()));
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
			if (!file.toPath().startsWith(root.toPath()) || !file.exists()) {
				exchange.sendResponseHeaders(404, -1);
			} else if (file.isDirectory()) {
				byte[] body = listing(file).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static String listing(File folder) {
		StringBuilder html = new StringBuilder("<html><body><h1>Index</h1>\n<a href=\"../\">Parent Directory</a>\n");
		File[] children = folder.listFiles();
		Arrays.sort(children);
		for (boolean folders : new boolean[] { true, false }) {
			for (File child : children) {
				if (child.isDirectory() == folders) {
					String name = child.getName() + (folders ? "/" : "");
					html.append("<a href=\"").append(href(name)).append("\">").append(name).append("</a> ")
							.append(folders ? "-" : String.valueOf(child.length())).append('\n');
				}
			}
		}
		return html.append("</body></html>\n").toString();
	}

	private static String href(String name) {
		try {
			return new URI(null, null, name, null).getRawPath();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
