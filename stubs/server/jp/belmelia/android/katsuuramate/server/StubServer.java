/*
 * Stand-in for the app's server: a small working HTTP server (JDK com.sun.net.httpserver only) that
 * answers every call the app makes, with state held in
 * memory and seeded from seed.json. Run alone: main() on localhost:18080. Tests: StubServer.start(port),
 * reset(), stop() and the read accessors at the end of this class.
 */
package jp.belmelia.android.katsuuramate.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubServer {

	public static final String COOKIE = "KMSESSID";
	public static final String NEED_LOGIN = "ログインしてください";
	private static final Map<Integer, StubServer> RUNNING = new HashMap<>();

	/** Uploaded file part. */
	public static class Upload {
		public String name, filename, mime;
		public byte[] bytes;
	}

	/** One request: parameters of the query and the body (form or multipart), the session's user. */
	public static class Req {
		public String method, path;
		public Map<String, List<String>> params = new LinkedHashMap<>();
		public Map<String, List<Upload>> files = new LinkedHashMap<>();
		public Store st;
		public Store.User user;
		public String session;
		public String base;

		public String s(String name) {
			List<String> l = params.get(name);
			return l == null || l.isEmpty() ? null : l.get(0);
		}

		public String s(String name, String def) {
			String v = s(name);
			return v == null || v.equals("null") ? def : v.trim();
		}

		public int i(String name, int def) {
			return Store.num(s(name), def);
		}

		public boolean flag(String name) {
			return i(name, 0) > 0;
		}

		/** Every value of a repeated name, comma lists split, blanks dropped. */
		public List<String> all(String name) {
			List<String> out = new ArrayList<>();
			for (String v : params.getOrDefault(name, Collections.emptyList())) {
				for (String p : v.split(",")) {
					if (!p.trim().isEmpty() && !p.trim().equals("null")) {
						out.add(p.trim());
					}
				}
			}
			return out;
		}

		public Upload file(String name) {
			List<Upload> l = files.get(name);
			return l == null || l.isEmpty() ? null : l.get(0);
		}
	}

	public static class Resp {
		public int status = 200;
		public String type;
		public byte[] body;
		public String setCookie;

		public Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	public interface Handler {
		Resp handle(Req r, Matcher m) throws Exception;
	}

	private static class Route {
		final Pattern pattern;
		final boolean open;
		final Handler handler;

		Route(Pattern pattern, boolean open, Handler handler) {
			this.pattern = pattern;
			this.open = open;
			this.handler = handler;
		}
	}

	private final int port;
	private final String seedText;
	private final List<Route> routes = new ArrayList<>();
	private HttpServer http;
	volatile Store store;

	private StubServer(int port) throws IOException {
		this.port = port;
		this.seedText = Store.readSeed();
		this.store = Store.seed(seedText);
		UserApi.register(this);
		GroupApi.register(this);
		MessageApi.register(this);
		ContentApi.register(this);
		MiscApi.register(this);
	}

	/** Starts (once per port) and returns the server on localhost:port. */
	public static synchronized StubServer start(int port) {
		StubServer s = RUNNING.get(port);
		if (s != null) {
			return s;
		}
		try {
			s = new StubServer(port);
			s.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			s.http.createContext("/", s::exchange);
			s.http.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			s.http.start();
		} catch (IOException e) {
			throw new IllegalStateException("stub server cannot start on port " + port, e);
		}
		RUNNING.put(port, s);
		return s;
	}

	public synchronized void stop() {
		synchronized (StubServer.class) {
			RUNNING.remove(port);
		}
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	/** Drops all state and reseeds it. */
	public synchronized void reset() {
		store = Store.seed(seedText);
	}

	public String baseUrl() {
		return "http://localhost:" + port;
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port);
		System.out.println("stub server listening on http://localhost:" + port);
	}

	void route(boolean open, String regex, Handler h) {
		routes.add(new Route(Pattern.compile(regex), open, h));
	}

	// ---- HTTP plumbing ------------------------------------------------------------------------

	private void exchange(HttpExchange ex) throws IOException {
		Resp resp;
		try {
			Req r = parse(ex);
			synchronized (this) {
				resp = dispatch(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp = status(500, err("サーバーエラー: " + e));
		}
		if (resp.setCookie != null) {
			ex.getResponseHeaders().add("Set-Cookie", resp.setCookie);
		}
		ex.getResponseHeaders().set("Content-Type", resp.type);
		boolean empty = "HEAD".equals(ex.getRequestMethod()) || resp.body.length == 0;
		ex.sendResponseHeaders(resp.status, empty ? -1 : resp.body.length);
		if (!empty) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(resp.body);
			}
		}
		ex.close();
	}

	private Resp dispatch(Req r) throws Exception {
		r.st = store;
		if (r.session != null) {
			Integer uid = store.sessions.get(r.session);
			r.user = uid == null ? null : store.users.get(uid);
		}
		for (Route route : routes) {
			Matcher m = route.pattern.matcher(r.path);
			if (m.matches()) {
				if (!route.open && r.user == null) {
					return status(401, err(NEED_LOGIN));
				}
				return route.handler.handle(r, m);
			}
		}
		return status(404, err("ページが見つかりません: " + r.path));
	}

	private Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getRawPath();
		r.path = URLDecoder.decode(r.path.replace("+", "%2B"), StandardCharsets.UTF_8);
		if (r.path.length() > 1 && r.path.endsWith("/") && !r.path.equals("/api/invitations/")) {
			r.path = r.path.substring(0, r.path.length() - 1);
		}
		r.base = baseUrl();
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String c : cookie.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE)) {
					r.session = kv[1].trim();
				}
			}
		}
		form(r.params, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0) {
			if (type != null && type.toLowerCase().startsWith("multipart/")) {
				multipart(r, body, type);
			} else {
				form(r.params, new String(body, StandardCharsets.UTF_8));
			}
		}
		return r;
	}

	/** application/x-www-form-urlencoded; a bare name is an empty value. */
	static void form(Map<String, List<String>> into, String raw) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
	}

	/** multipart/form-data: text parts to params (UTF-8), parts with a filename to files. */
	static void multipart(Req r, byte[] body, String type) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!bm.find()) {
			return;
		}
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int end = next - 2; // CRLF before the delimiter
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > end) {
				pos = next;
				continue;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
			String name = null, filename = null, mime = null;
			for (String line : head.split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					name = headerParam(line, "name");
					filename = headerParam(line, "filename");
				} else if (lower.startsWith("content-type:")) {
					mime = line.substring(13).trim();
				}
			}
			if (name != null) {
				if (filename != null) {
					Upload u = new Upload();
					u.name = name;
					u.filename = filename;
					u.mime = mime == null ? "application/octet-stream" : mime.split(";")[0].trim();
					u.bytes = content;
					r.files.computeIfAbsent(name, x -> new ArrayList<>()).add(u);
				} else {
					r.params.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String headerParam(String line, String key) {
		Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=(\"([^\"]*)\"|([^;\\s]*))").matcher(line);
		return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- answers ------------------------------------------------------------------------------

	public static Resp json(Object o) {
		return new Resp(200, "application/json; charset=UTF-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
	}

	public static Resp data(Object d) {
		return json(Json.o("data", d));
	}

	public static Resp ok() {
		return data("OK");
	}

	/** {"data":{"errors":[{"message":..}]}} */
	public static Resp err(String... messages) {
		List<Object> l = new ArrayList<>();
		for (String m : messages) {
			l.add(Json.o("message", m));
		}
		return data(Json.o("errors", l));
	}

	/** {"data":{"errors":["..",".."]}} (board_new, enquete_new) */
	public static Resp errStrings(List<String> messages) {
		return data(Json.o("errors", messages));
	}

	public static Resp status(int status, Resp r) {
		r.status = status;
		return r;
	}

	public static Resp bin(byte[] bytes, String mime) {
		return new Resp(200, mime, bytes);
	}

	/** A page holding its title, which it hands to the app's navigation bar when shown in a web screen. */
	public static Resp html(String title) {
		String js = title.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
		String page = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head>\n"
				+ "<body><h1>" + esc(title) + "</h1>\n"
				+ "<script>if (window.NavigationBar) NavigationBar.showTitle('" + js + "');</script>\n"
				+ "</body></html>\n";
		return new Resp(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	public static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Absolute URL of a path below the base ("" stays ""). */
	public static String url(Req r, String path) {
		return path == null || path.isEmpty() ? "" : path.startsWith("http") ? path : r.base + path;
	}

	public static String extOf(String mime) {
		if (mime == null) {
			return "";
		}
		switch (mime) {
		case "image/jpeg":
		case "image/pjpeg": return ".jpg";
		case "image/png": return ".png";
		case "image/gif": return ".gif";
		case "application/pdf": return ".pdf";
		default: return "";
		}
	}

	/** Mime of an upload; octet-stream guessed from the file name. */
	public static String mimeOf(Upload u) {
		if (u.mime != null && !u.mime.equals("application/octet-stream")) {
			return u.mime;
		}
		String f = u.filename == null ? "" : u.filename.toLowerCase();
		if (f.endsWith(".jpg") || f.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (f.endsWith(".png")) {
			return "image/png";
		}
		if (f.endsWith(".gif")) {
			return "image/gif";
		}
		if (f.endsWith(".pdf")) {
			return "application/pdf";
		}
		if (f.endsWith(".mp4") || f.endsWith(".m4a") || f.endsWith(".aac")) {
			return "audio/mp4";
		}
		return "application/octet-stream";
	}

	private static byte[] placeholder;

	/** A 16x16 solid PNG for seeded icons and images nobody uploaded. */
	static synchronized byte[] placeholderPng() {
		if (placeholder != null) {
			return placeholder;
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < 16; y++) {
			raw.write(0);
			for (int x = 0; x < 16; x++) {
				raw.write(0x2e);
				raw.write(0x7d);
				raw.write(0xb2);
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw.toByteArray());
		d.finish();
		byte[] buf = new byte[4096];
		int n = d.deflate(buf);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", java.util.Arrays.copyOf(buf, n));
		chunk(out, "IEND", new byte[0]);
		placeholder = out.toByteArray();
		return placeholder;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		writeInt(out, data.length);
		out.writeBytes(t);
		out.writeBytes(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	// ---- read accessors for tests -------------------------------------------------------------

	public synchronized List<Store.User> users() {
		return new ArrayList<>(store.users.values());
	}

	public synchronized Store.User user(int id) {
		return store.users.get(id);
	}

	public synchronized Store.User userByMail(String mail) {
		return store.userByMail(mail);
	}

	public synchronized List<Store.Group> groups() {
		return new ArrayList<>(store.groups.values());
	}

	public synchronized Store.Group group(int id) {
		return store.groups.get(id);
	}

	public synchronized List<Store.Member> members(int groupId) {
		return store.membersOf(groupId);
	}

	public synchronized boolean isMember(int groupId, int userId) {
		return store.isMember(groupId, userId);
	}

	public synchronized List<Store.Message> messages() {
		return new ArrayList<>(store.messages.values());
	}

	public synchronized Store.Message message(int id) {
		return store.messages.get(id);
	}

	public synchronized List<Store.Enquete> enquetes() {
		return new ArrayList<>(store.enquetes.values());
	}

	public synchronized List<Store.Board> boards() {
		return new ArrayList<>(store.boards.values());
	}

	public synchronized List<Store.Schedule> schedules() {
		return new ArrayList<>(store.schedules.values());
	}

	public synchronized List<Store.Device> devices() {
		return new ArrayList<>(store.devices.values());
	}

	/** Number of live sessions of a user. */
	public synchronized int sessionCount(int userId) {
		int n = 0;
		for (Integer u : store.sessions.values()) {
			if (u == userId) {
				n++;
			}
		}
		return n;
	}
}
