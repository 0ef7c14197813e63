// Stand-in for the app's remote services and file servers, which can't be had here: one HTTP server
// on a free loopback port that the JVM's default proxy selector sends every http URL to, so the URLs
// in the code stay as they are. It routes by the request's host and path and answers from the small
// files in stubs/data/.
package org.brasazo.ringtones.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hprose.io.HproseReader;
import hprose.io.HproseTags;
import hprose.io.HproseWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

public final class StandInServer {
	public static final Path DATA = Paths.get("stubs", "data");
	private static final int PAGE = 10;

	/** Each RateService.rate call as it came: id, grade, review, displayName. */
	public static final List<Object[]> rates = Collections.synchronizedList(new ArrayList<Object[]>());

	private static HttpServer server;

	private StandInServer() {
	}

	/**
	 * Starts the server once and points the JVM's proxy selector at it; the Hprose client clears the
	 * http.proxyHost and http.proxyPort properties on each call, so those can't be used.
	 */
	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", StandInServer::handle);
			server.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "stand-in server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
		final List<Proxy> proxy = Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return "http".equals(uri.getScheme()) ? proxy : Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	private static void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost()
				: exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		String path = uri.getPath();
		try {
			if (host.equals("api-host.example") && path.startsWith("/ring/api/")) {
				call(exchange, "ring");
			} else if (host.equals("api-host.example") && path.equals("/HproseSlopeOne/index.php")) {
				call(exchange, "rate");
			} else if (host.equals("api.musicsite.example") && path.startsWith("/mp3/api/")) {
				call(exchange, "mp3");
			} else if (host.matches("version-server-([1-9]|10)\\.example")) {
				call(exchange, "version");
			} else if (host.endsWith(".media-host.example") && path.startsWith("/photo_cache/")) {
				file(exchange, DATA.resolve("media").resolve(host.substring(0, host.indexOf('.')))
						.resolve(path.substring("/photo_cache/".length())));
			} else if (host.equals("box.zhangmen.baidu.com") && path.equals("/x")) {
				reply(exchange, 200, lookup(uri.getRawQuery()).getBytes(Charset.forName("GBK")));
			} else if (host.equals("box.zhangmen.baidu.com") && path.startsWith("/data/songs/")) {
				file(exchange, DATA.resolve("songs").resolve(path.substring("/data/songs/".length())));
			} else {
				reply(exchange, 404, new byte[0]);
			}
		} catch (Exception e) {
			reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void file(HttpExchange exchange, Path file) throws IOException {
		if (file.normalize().startsWith(DATA) && Files.isRegularFile(file)) {
			reply(exchange, 200, Files.readAllBytes(file));
		} else {
			reply(exchange, 404, new byte[0]);
		}
	}

	/** An Hprose call: method name and argument list in, result out, in Hprose's serialization. */
	private static void call(HttpExchange exchange, String service) throws Exception {
		HproseReader in = new HproseReader(exchange.getRequestBody());
		in.checkTag(HproseTags.TagCall);
		String name = in.readString();
		Object[] args = new Object[0];
		if (in.checkTags(new String(new char[] { HproseTags.TagList, HproseTags.TagEnd })) == HproseTags.TagList) {
			in.reset();
			args = in.readListWithoutTag().toArray();
		}
		Object result;
		switch (service + "." + name) {
		case "ring.getRingCata":
			result = rings(category("cata/" + args[0] + "/" + args[1]), (Integer) args[2]);
			break;
		case "ring.getRingEmome":
			result = rings(category("emome/" + args[0]), (Integer) args[1]);
			break;
		case "ring.search":
			result = rings(search((String) args[0]), (Integer) args[1]);
			break;
		case "rate.rate":
			rates.add(args);
			result = Boolean.TRUE;
			break;
		case "mp3.getList":
			result = page(categories((Integer) args[0], (String) args[3]), (Integer) args[1]);
			break;
		case "mp3.getSongList":
			result = page(songs((Integer) args[0]), (Integer) args[1]);
			break;
		case "version.getVersion":
			result = version((String) args[0]);
			break;
		default:
			throw new IllegalArgumentException("no such call: " + service + "." + name);
		}
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(HproseTags.TagResult);
		new HproseWriter(body).serialize(result);
		body.write(HproseTags.TagEnd);
		reply(exchange, 200, body.toByteArray());
	}

	/** The rows of a tab-separated file in stubs/data, less comments; empty fields stay "". */
	static List<String[]> table(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	private static <T> ArrayList<T> page(List<T> rows, int page) {
		int from = Math.min(rows.size(), page * PAGE);
		return new ArrayList<T>(rows.subList(from, Math.min(rows.size(), from + PAGE)));
	}

	// rings.tsv: list, id, dir, sname, singer, t (a .mid ring only), pic (Emome rows only)
	private static List<String[]> category(String list) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] ring : table("rings.tsv")) {
			if (ring[0].equals(list)) {
				rows.add(ring);
			}
		}
		if (rows.isEmpty()) {
			throw new IllegalArgumentException("no such list: " + list);
		}
		return rows;
	}

	/** "singer:NAME" matches that singer; any other query matches title or singer. */
	private static List<String[]> search(String query) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		String q = query.toLowerCase();
		for (String[] ring : table("rings.tsv")) {
			boolean match = q.startsWith("singer:") ? ring[4].equalsIgnoreCase(query.substring(7).trim())
					: ring[3].toLowerCase().contains(q) || ring[4].toLowerCase().contains(q);
			if (match) {
				rows.add(ring);
			}
		}
		return rows;
	}

	private static ArrayList<HashMap<String, Object>> rings(List<String[]> rings, int page) {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (String[] ring : page(rings, page)) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("id", ring[1]);
			row.put("dir", ring[2]);
			row.put("sname", ring[3]);
			row.put("singer", ring[4]);
			if (!ring[5].isEmpty()) {
				row.put("t", Integer.valueOf(ring[5]));
			}
			if (!ring[6].isEmpty()) {
				row.put("pic", ring[6]);
			}
			rows.add(row);
		}
		return rows;
	}

	// mp3.tsv: type, parent id, id, name
	private static List<HashMap<String, Object>> categories(int parent, String type) throws IOException {
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (String[] c : table("mp3.tsv")) {
			if (c[0].equalsIgnoreCase(type) && Integer.parseInt(c[1]) == parent) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				row.put("id", c[2]);
				row.put("name", c[3]);
				rows.add(row);
			}
		}
		return rows;
	}

	// songs.tsv: category id, sname, singer, album, pic
	private static List<HashMap<String, Object>> songs(int category) throws IOException {
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (String[] s : table("songs.tsv")) {
			if (Integer.parseInt(s[0]) == category) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				row.put("sname", s[1]);
				row.put("singer", s[2]);
				row.put("album", s[3]);
				if (!s[4].isEmpty()) {
					row.put("pic", s[4]);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	// versions.tsv: package, versionCode, versionName
	private static HashMap<String, Object> version(String packageName) throws IOException {
		for (String[] v : table("versions.tsv")) {
			if (v[0].equals(packageName)) {
				HashMap<String, Object> info = new HashMap<String, Object>();
				info.put("versionCode", Integer.valueOf(v[1]));
				info.put("versionName", v[2]);
				return info;
			}
		}
		throw new IllegalArgumentException("unknown package: " + packageName);
	}

	/**
	 * The song lookup: title=FIRST$$SECOND$$$$, the first field matched against title or singer and
	 * the second, when given, against singer; one url element per match of lookup.tsv (title,
	 * singer, type, file, lrcid), pointing back at this server.
	 */
	private static String lookup(String rawQuery) throws IOException {
		String title = "";
		for (String pair : rawQuery.split("&")) {
			if (pair.startsWith("title=")) {
				title = URLDecoder.decode(pair.substring(6), "UTF-8");
			}
		}
		String[] fields = title.split("\\$\\$");
		StringBuilder urls = new StringBuilder();
		int count = 0;
		for (String[] song : table("lookup.tsv")) {
			boolean match = (song[0].equalsIgnoreCase(fields[0]) || song[1].equalsIgnoreCase(fields[0]))
					&& (fields.length < 2 || fields[1].isEmpty() || song[1].equalsIgnoreCase(fields[1]));
			if (match) {
				count++;
				urls.append("<url><encode><![CDATA[http://box.zhangmen.baidu.com/data/songs/").append(song[3])
						.append("]]></encode><decode><![CDATA[").append(song[3]).append("]]></decode><type>")
						.append(song[2]).append("</type><lrcid>").append(song[4]).append("</lrcid></url>");
			}
		}
		return "<?xml version=\"1.0\" encoding=\"gb2312\" ?><result><count>" + count + "</count>" + urls
				+ "</result>";
	}
}
