/*
 * Stand-in for the game's server and for the picture search API and its picture hosts, none of
 * which can be reached here. It listens on 127.0.0.1 and serves from stubs/data:
 *   /m1/albums/hot, /m1/account/info, /m1/zone/home   the album pages (pages/hot, info, home.html)
 *   /m1/albums/ALBUM/PAGE.webp                        a web album's picture (albums/ALBUM/PAGE.png)
 *   /m1/bottles/ID.webp and /m1/bottles/ID/message    a bottle's picture and its {"err","msg"} text
 *   /m1/scores                                        a posted score form, kept in scores
 *   /services/rest/?method=flickr.photos.search&text=K&page=P   the search pictures named K-*
 *   /search/ID_SECRET_SIZE.jpg                         a found picture (search/ID.png)
 * YoPuzzle reaches it through the "server_address" preference, which PageKeys.resolve reads.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PuzzleServer {
	private static final File DATA = new File("stubs/data");
	private final HttpServer server;
	/** Each score form the game posted, as name=value pairs. */
	public final List<Map<String, String>> scores = Collections.synchronizedList(new ArrayList<>());
	/** Requests for each path, so a test can tell a cached picture from a fetched one. */
	public final Map<String, AtomicInteger> hits = Collections.synchronizedMap(new LinkedHashMap<>());

	public PuzzleServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** scheme://host:port for the "server_address" preference. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> values = new LinkedHashMap<>();
		if (text != null)
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return values;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
		String[] part = path.substring(1).split("/");
		byte[] body = null;
		String type = "image/png";
		if (path.equals("/m1/albums/hot") || path.equals("/m1/account/info") || path.equals("/m1/zone/home")) {
			body = read(new File(DATA, "pages/" + part[2] + ".html"));
			type = "text/html; charset=utf-8";
		} else if (part.length == 4 && part[0].equals("m1") && part[1].equals("albums")) {
			body = read(new File(DATA, "albums/" + part[2] + "/" + part[3].replace(".webp", ".png")));
		} else if (part.length == 3 && part[1].equals("bottles")) {
			body = read(new File(DATA, "bottles/" + part[2].replace(".webp", ".png")));
		} else if (part.length == 4 && part[1].equals("bottles") && part[3].equals("message")) {
			body = read(new File(DATA, "bottles/" + part[2] + ".txt"));
			type = "application/json";
		} else if (path.equals("/m1/scores") && exchange.getRequestMethod().equals("POST")) {
			scores.add(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			body = "{\"err\":0}".getBytes(StandardCharsets.UTF_8);
			type = "application/json";
		} else if (path.equals("/services/rest/")) {
			body = search(form(exchange.getRequestURI().getRawQuery()));
			type = "application/json";
		} else if (part.length == 2 && part[0].equals("search")) {
			body = read(new File(DATA, "search/" + part[1].substring(0, part[1].indexOf('_')) + ".png"));
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** The search API's answer: the pictures whose names start with the keyword, 30 a page. */
	private static byte[] search(Map<String, String> query) {
		String keyword = query.getOrDefault("text", "").toLowerCase();
		int page = Integer.parseInt(query.getOrDefault("page", "1"));
		String[] names = new File(DATA, "search").list();
		Arrays.sort(names);
		StringBuilder photos = new StringBuilder();
		int found = 0;
		for (String name : names) {
			if (keyword.isEmpty() || !name.startsWith(keyword + "-"))
				continue;
			// Always 30 a page, whatever per_page asks for; Flickr pages by 100 by default.
			if (found++ / 30 + 1 != page)
				continue;
			if (photos.length() > 0)
				photos.append(',');
			photos.append("{\"id\":\"").append(name.replace(".png", ""))
					.append("\",\"secret\":\"s\",\"server\":\"search\",\"farm\":1}");
		}
		int pages = (found + 29) / 30;
		// Always bare JSON. Flickr answers in XML unless format=json is given, and wraps JSON in
		// jsonFlickrApi(...) unless nojsoncallback=1 is given.
		return ("{\"photos\":{\"page\":" + page + ",\"pages\":" + pages + ",\"total\":" + found + ",\"photo\":["
				+ photos + "]},\"stat\":\"ok\"}").getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] read(File file) throws IOException {
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}
}
