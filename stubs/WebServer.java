/*
 * Stand-in web server for every host that the app calls and these machines can't reach: the song
 * providers (Xiami, MP3Skull, ex.fm, Dilandau, MP3Juices, SonicoMusica, Goear, Zvukoff), the app's
 * own host mobile.example (version check and update, ping, GCM backend) and the share service
 * android.sharer.example. stubs/hosts points their names at 127.0.0.1; this server listens on
 * port 80 and answers by the Host header. The providers search stubs/catalog.txt ("Artist - Title"
 * lines): a song matches when each word of the query is in its name, ignoring case.
 *
 * Run alone, from the project folder: java stubs/WebServer.java [offered version, default 1]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class WebServer {
	static final int PAGE_SIZE = 5;
	static List<String> catalog;
	static int version;
	static byte[] apk = bytes("stand-in update apk\n", 4096);
	static byte[] audio = wave();
	static final List<String> pings = Collections.synchronizedList(new ArrayList<>());
	static final List<String> registrations = Collections.synchronizedList(new ArrayList<>());
	static final List<String> shares = Collections.synchronizedList(new ArrayList<>());

	public static void main(String[] args) throws Exception {
		version = args.length > 0 ? Integer.parseInt(args[0]) : 1;
		catalog = Files.readAllLines(Paths.get("stubs/catalog.txt"), StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("WebServer: port 80, offered version " + version);
	}

	static void handle(HttpExchange ex) throws Exception {
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		String method = ex.getRequestMethod();
		if (path.startsWith("/songs/")) {
			// Any host answers every /songs/ path with the same one-second tone from wave(),
			// whatever song the name asks for, while a real provider serves that song's own audio.
			send(ex, 200, "audio/mpeg", audio);
		} else if (host.equals("www.xiami.com")) {
			StringBuilder json = new StringBuilder();
			for (String[] song : page(q.get("key"), Integer.parseInt(q.get("page")) - 1))
				json.append(obj("artist_name", song[0], "name", song[1], "location", url(host, song)));
			json(ex, "{\"songs\":[" + json + "]}");
		} else if (host.equals("mp3skull.com")) {
			StringBuilder html = new StringBuilder();
			for (String[] song : matches(path.replaceAll("^/mp3/|\\.html$", "")))
				html.append("<div id=\"right_song\"><b>").append(song[2]).append(" mp3</b><div><div><div><a href=\"")
					.append(url(host, song)).append("\">Download</a></div></div></div></div>");
			html(ex, html);
		} else if (host.equals("ex.fm")) {
			List<String[]> found = matches(path.substring(path.lastIndexOf('/') + 1));
			int start = Integer.parseInt(q.get("start")), results = Integer.parseInt(q.get("results"));
			StringBuilder json = new StringBuilder();
			for (String[] song : found.subList(Math.min(start, found.size()), Math.min(start + results, found.size())))
				json.append(obj("artist", song[0], "title", song[1], "url", url(host, song)));
			json(ex, "{\"songs\":[" + json + "]}");
		} else if (host.equals("es.dilandau.eu")) {
			String[] parts = path.split("/");
			StringBuilder html = new StringBuilder("<table class=\"glist\"><tbody>");
			for (String[] song : page(parts[2], Integer.parseInt(parts[3].replace(".html", "")) - 1))
				html.append("<tr><td><h4>").append(song[2]).append(".mp3</h4></td><td class=\"actions\"><a class=\"download-track\" href=\"")
					.append(url(host, song)).append("\">Descargar</a></td></tr>");
			html(ex, html.append("</tbody></table>"));
		} else if (host.equals("mp3juices.com")) {
			String[] parts = path.split("/");
			StringBuilder html = new StringBuilder("<div class=\"search_container\"><table><tbody>");
			for (String[] song : page(parts[2], Integer.parseInt(parts[3]) - 1))
				html.append("<tr class=\"mpres\"><td><span class=\"song_title\">").append(song[2])
					.append("</span><input class=\"cache\" value=\"\"><input class=\"cache\" value=\"").append(url(host, song)).append("\"></td></tr>");
			html(ex, html.append("</tbody></table></div>"));
		} else if (host.equals("api.sonicomusica.com")) {
			StringBuilder json = new StringBuilder();
			for (String[] song : matches(q.get("q")))
				json.append(obj("artist", song[0], "song", song[1], "mp3", url(host, song)));
			json(ex, "{\"songs\":[" + json + "]}");
		} else if (host.equals("www.goear.com")) {
			StringBuilder json = new StringBuilder();
			for (String[] song : page(q.get("q"), Integer.parseInt(q.get("p"))))
				json.append(obj("artist", song[0], "title", song[1], "mp3path", url(host, song)));
			json(ex, "[" + json + "]");
		} else if (host.equals("zvukoff.ru")) {
			StringBuilder html = new StringBuilder("<div class=\"songs-list\">");
			for (String[] song : page(q.get("keywords"), Integer.parseInt(q.get("page")) - 1))
				html.append("<ul class=\"song-menu\"><li><a title_song=\"").append(song[0]).append(" \u2014 ").append(song[1])
					.append("\" href=\"").append(url(host, song).substring(("http://" + host).length())).append("\">mp3</a></li></ul>");
			html(ex, html.append("</div>"));
		} else if (host.equals("mobile.example") && path.equals("/version.json")) {
			json(ex, "{\"version\":" + version + ",\"apk\":\"http://mobile.example/update.apk\",\"md5\":\"" + md5(apk) + "\"}");
		} else if (host.equals("mobile.example") && path.equals("/update.apk")) {
			send(ex, 200, "application/vnd.android.package-archive", apk);
		} else if (host.equals("mobile.example") && path.equals("/ping.php")) {
			record(ex, method, pings, "PUT", "song_name", "song_url");
		} else if (host.equals("mobile.example") && path.equals("/gcm/register.php")) {
			record(ex, method, registrations, "POST", "action", "sender_id", "device_id", "registration_id");
		} else if (host.equals("android.sharer.example") && path.equals("/twitter/creator.php") && method.equals("PUT")) {
			Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			shares.add(body.get("song_url"));
			text(ex, "http://android.sharer.example/s/" + shares.size());
		} else if (host.equals("android.sharer.example") && path.startsWith("/s/")) {
			ex.getResponseHeaders().set("Location", shares.get(Integer.parseInt(path.substring(3)) - 1));
			send(ex, 302, "text/plain", new byte[0]);
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Stores the given form fields of a request with the given method, tab-separated, and answers ok; a GET lists what is stored. */
	static void record(HttpExchange ex, String method, List<String> store, String expected, String... fields) throws IOException {
		if (method.equals("GET")) {
			text(ex, String.join("\n", store));
			return;
		}
		Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		List<String> values = new ArrayList<>();
		for (String field : fields)
			values.add(body.get(field));
		if (method.equals(expected) && !values.contains(null)) {
			store.add(String.join("\t", values));
			text(ex, "ok");
		} else {
			send(ex, 400, "text/plain", "missing fields".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The catalog's songs (artist, title, whole name) that hold each word of the query. */
	static List<String[]> matches(String query) {
		String[] words = URLDecoder.decode(query, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT).split("[\\W_]+");
		List<String[]> found = new ArrayList<>();
		next: for (String line : catalog) {
			if (!line.contains(" - "))
				continue;
			for (String word : words)
				if (!line.toLowerCase(Locale.ROOT).contains(word))
					continue next;
			String[] parts = line.split(" - ", 2);
			found.add(new String[] { parts[0], parts[1], line });
		}
		return found;
	}

	static List<String[]> page(String query, int index) {
		List<String[]> found = matches(query);
		return found.subList(Math.min(index * PAGE_SIZE, found.size()), Math.min((index + 1) * PAGE_SIZE, found.size()));
	}

	static String url(String host, String[] song) {
		return "http://" + host + "/songs/" + URLEncoder.encode(song[2], StandardCharsets.UTF_8).replace("+", "%20") + ".mp3";
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> map = new HashMap<>();
		if (encoded != null)
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return map;
	}

	static String obj(String... keyValues) {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < keyValues.length; i += 2)
			json.append(i > 0 ? "," : "").append('"').append(keyValues[i]).append("\":\"").append(keyValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		return json.append("},").toString();
	}

	static void json(HttpExchange ex, String json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", json.replace(",]", "]").getBytes(StandardCharsets.UTF_8));
	}

	static void html(HttpExchange ex, StringBuilder body) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	static void text(HttpExchange ex, String text) throws IOException {
		send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	static byte[] bytes(String text, int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (out.size() < size)
			out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}

	/** One second of a 440 Hz tone, 8 kHz 8-bit mono WAV: real audio bytes, over 1 KB. */
	static byte[] wave() {
		int samples = 8000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(out, 36 + samples, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, 8000, 4); le(out, 8000, 4); le(out, 1, 2); le(out, 8, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(out, samples, 4);
		for (int i = 0; i < samples; i++)
			out.write((int) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
		return out.toByteArray();
	}

	static void le(ByteArrayOutputStream out, int value, int size) {
		for (int i = 0; i < size; i++)
			out.write((value >> (8 * i)) & 0xff);
	}
}
