// Stand-in for the app's HTTP back end (app.shop-server.example, and the geocoder on api.map.baidu.com), which can't
// be had: a small working replacement on the JDK's HTTP server. Its state lives in memory, seeded from stubs/seed.txt;
// every answer is computed from that state and the request, in the XML shapes the app's parsers read.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

	/** Answers one request with an XML body (or null for 404). */
	public interface Route {
		String handle(Request r) throws Exception;
	}

	/** Answers one AppType of /AMAPI/DataListCenter.aspx with the list's items. */
	public interface ListRoute {
		List<Map<String, String>> rows(Request r, String appType) throws Exception;
	}

	public static class Request {
		public final Map<String, String> query, form;
		/** The caller's network address (what a request without a user key still carries). */
		public final String remote;

		Request(Map<String, String> query, Map<String, String> form, String remote) {
			this.query = query;
			this.form = form;
			this.remote = remote;
		}

		/** True when the request carries that field (as a form field or a query parameter), even empty. */
		public boolean has(String name) {
			return form.containsKey(name) || query.containsKey(name);
		}

		/** A form field, else a query parameter, else "". */
		public String get(String name) {
			String v = form.get(name);
			if (v == null) v = query.get(name);
			return v == null ? "" : v;
		}

		public int getInt(String name, int def) {
			return toInt(get(name).trim(), def);
		}
	}

	/** The whole number s, else def (also for null). */
	public static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static Backend instance;
	private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
	private final Map<String, Route> routes = new HashMap<>();
	private final Map<String, ListRoute> lists = new LinkedHashMap<>();
	/** SMS the back end "sent": {phone, text}. */
	public final List<String[]> outbox = new ArrayList<>();
	private final List<HttpServer> servers = new ArrayList<>();

	/** Starts the stand-in once per JVM (127.0.0.1:80, and :443 when a key store is given) and returns it. */
	public static synchronized Backend start() throws Exception {
		if (instance == null) {
			Backend b = new Backend();
			b.reset();
			b.listen();
			instance = b;
		}
		return instance;
	}

	/** Puts the state back to the seed. */
	public synchronized void reset() throws IOException {
		tables.clear();
		outbox.clear();
		load(System.getProperty("stub.seed", "stubs/seed.txt"));
	}

	Backend() {
		route("/AMAPI/DataListCenter.aspx", this::dataList);
		Accounts.register(this);
		Shop.register(this);
		Orders.register(this);
		Cart.register(this);
		Clients.register(this);
		Addresses.register(this);
		PayRoutes.register(this);
		More.register(this);
		Merchant.register(this);
		Delivery.register(this);
	}

	// ---- routing ----

	public void route(String path, Route r) {
		routes.put(path.toLowerCase(Locale.ROOT), r);
	}

	/** A DataListCenter list, chosen by the AppType's first part (before the first "_"). */
	public void list(String table, ListRoute r) {
		lists.put(table, r);
	}

	private String dataList(Request r) throws Exception {
		String appType = r.get("AppType").trim();
		int cut = appType.indexOf("_");
		ListRoute l = lists.get(cut < 0 ? appType : appType.substring(0, cut));
		if (l == null) return null;
		List<Map<String, String>> rows = l.rows(r, appType);
		int pos = Math.max(1, r.getInt("pos", 1)), psize = r.getInt("psize", 0);
		if (psize > 0) rows = rows.subList(Math.min(rows.size(), (pos - 1) * psize), Math.min(rows.size(), pos * psize));
		StringBuilder sb = new StringBuilder("<result code=\"200\" count=\"" + rows.size() + "\">");
		for (Map<String, String> row : rows) sb.append(tag("item", row, null));
		return sb.append("</result>").toString();
	}

	/** Splits "table_byKey1v1_byKey2v2" into {Key1: v1, Key2: v2}; keys are matched longest first. */
	public static Map<String, String> by(String appType, String... keys) {
		String[] sorted = keys.clone();
		Arrays.sort(sorted, (a, b) -> b.length() - a.length());
		Map<String, String> m = new HashMap<>();
		String[] parts = appType.split("_by");
		for (int i = 1; i < parts.length; i++)
			for (String k : sorted)
				if (parts[i].startsWith(k)) {
					m.put(k, parts[i].substring(k.length()));
					break;
				}
		return m;
	}

	/** True when the filter (a value from by) is absent or the row's column holds it. */
	public static boolean match(Map<String, String> row, String col, String want) {
		return want == null || want.equals(row.get(col));
	}

	// ---- state ----

	public synchronized List<Map<String, String>> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	public synchronized Map<String, String> find(String table, String col, String val) {
		for (Map<String, String> row : table(table))
			if (val != null && val.equals(row.get(col))) return row;
		return null;
	}

	public synchronized List<Map<String, String>> where(String table, String col, String val) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> row : table(table))
			if (val != null && val.equals(row.get(col))) out.add(row);
		return out;
	}

	/** One more than the largest number in that column. */
	public synchronized String nextId(String table, String col) {
		long max = 0;
		for (Map<String, String> row : table(table)) {
			try {
				max = Math.max(max, Long.parseLong(row.get(col)));
			} catch (NumberFormatException | NullPointerException e) {
				// not a number
			}
		}
		return String.valueOf(max + 1);
	}

	public synchronized Map<String, String> insert(String table, Map<String, String> row) {
		table(table).add(row);
		return row;
	}

	/** A new row, put in the table: the columns cols empty, id the next id, sid the prefix and the id (no sid when the
	 * prefix is null). */
	public synchronized Map<String, String> newRow(String table, String sidPrefix, String... cols) {
		Map<String, String> row = new LinkedHashMap<>();
		for (String c : cols) row.put(c, "");
		row.put("id", nextId(table, "id"));
		if (sidPrefix != null) row.put("sid", sidPrefix + row.get("id"));
		return insert(table, row);
	}

	/** The back end's way of writing a time: yyyy-MM-dd HH:mm:ss. */
	public static final String DATE = "yyyy-MM-dd HH:mm:ss";

	public static String date(Date d) {
		return new SimpleDateFormat(DATE).format(d);
	}

	/** The seed: "[table]", then a tab-separated header line, then rows; "#" starts a comment line. */
	private void load(String file) throws IOException {
		List<String> cols = null;
		String table = null;
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("[")) {
				table = line.substring(1, line.indexOf(']'));
				cols = null;
			} else if (cols == null) {
				cols = Arrays.asList(line.split("\t"));
			} else {
				String[] v = line.split("\t", -1);
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 0; i < cols.size(); i++) row.put(cols.get(i), i < v.length ? v[i] : "");
				table(table).add(row);
			}
		}
	}

	// ---- XML ----

	/** <name a="..." ...>text</name> with the row's columns as attributes ("text" becomes the element's text); cols null = all. */
	public static String tag(String name, Map<String, String> row, String[] cols) {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (String c : cols == null ? row.keySet().toArray(new String[0]) : cols)
			if (!c.equals("text")) sb.append(' ').append(c).append("=\"").append(esc(row.get(c))).append('"');
		String text = row.get("text");
		return sb.append('>').append(esc(text)).append("</").append(name).append('>').toString();
	}

	public static String result(String code) {
		return "<result code=\"" + esc(code) + "\"/>";
	}

	/** <result code msg>, code first: a refusal, or a success the app shows a message of. */
	public static String result(String code, String msg) {
		Map<String, String> res = new LinkedHashMap<>();
		res.put("code", code);
		res.put("msg", msg);
		return tag("result", res, null);
	}

	/** <data><result code/>inner...</data>, the answer of most changes. */
	public static String data(String code, String... inner) {
		return "<data>" + result(code) + String.join("", inner) + "</data>";
	}

	public static String esc(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- HTTP ----

	private void listen() throws Exception {
		String ip = System.getProperty("stub.ip", "127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 50);
		servers.add(http);
		String ks = System.getProperty("stub.keystore");
		if (ks != null && new File(ks).exists()) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(ks)) {
				store.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			servers.add(https);
		}
		for (HttpServer s : servers) {
			s.createContext("/", this::serve);
			s.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
			s.start();
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		byte[] body;
		int status = 200;
		String type = "text/xml; charset=utf-8";
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> query = decode(ex.getRequestURI().getRawQuery());
			Map<String, String> form = decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Request r = new Request(query, form, ex.getRemoteAddress().getAddress().getHostAddress());
			String out;
			if (path.matches("(?i).*\\.(png|jpg|jpeg|gif)$")) {
				body = Image.png(path);
				type = "image/png";
			} else {
				Route route = routes.get(path.toLowerCase(Locale.ROOT));
				synchronized (this) {
					out = route == null ? null : route.handle(r);
				}
				if (out == null) {
					status = 404;
					out = "not found";
				}
				if (out.startsWith("<!") || out.startsWith("<html")) type = "text/html; charset=utf-8";
				else if (!out.startsWith("<?xml") && out.startsWith("<")) out = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + out;
				body = out.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static Map<String, String> decode(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (IllegalArgumentException | UnsupportedEncodingException e) {
				m.put(k, v);
			}
		}
		return m;
	}
}
