/*
 * Stand-in for the app's JSON backend, which isn't here. This small server answers the
 * requests of com.caltaVio.data.Requests and no.ixvivel.data.Requests from its own data file
 * (backend/data.json) and pictures (backend/img/*.png), by rule, for the launcher and the
 * tests. Not app code.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The stand-in backend: a com.sun.net.httpserver server on the loopback address, at the address
 * that R.string.server_domain + R.string.server_name name (http://127.0.0.1:8124/api).
 *
 * <pre>
 * Backend backend = Backend.start("http://127.0.0.1:8124/api"); // the running one if already started
 * backend.upgrade("demo");                                      // test hook: the paid status
 * backend.stop();
 * </pre>
 */
public final class Backend {

	private static final Map<String, Backend> RUNNING = new HashMap<String, Backend>();

	private final String baseUrl;
	private final String prefix;
	private final String hostPort;
	private final Catalog catalog;
	/** Null in a handle on a server that another class loader of this JVM started. */
	private final HttpServer server;
	private final ExecutorService executor;

	/**
	 * JVM-wide marks, in system properties so that every class loader sees them (Robolectric
	 * may load this class once per sandbox): which address runs a stand-in, with which prefix,
	 * and which users are upgraded there.
	 */
	private static final String RUNNING_PROPERTY = "backend.standin.running.";
	private static final String UPGRADED_PROPERTY = "backend.standin.upgraded.";
	private static final String WITHOUT_PROPERTY = "backend.standin.without.";

	/** A handle on the stand-in that another class loader of this JVM runs at hostPort. */
	private Backend(String baseUrl, String hostPort, String prefix, Catalog catalog) {
		this.baseUrl = baseUrl;
		this.prefix = prefix;
		this.hostPort = hostPort;
		this.catalog = catalog;
		this.server = null;
		this.executor = null;
	}

	private Backend(String baseUrl, String host, int port, String prefix, Catalog catalog) throws IOException {
		this.baseUrl = baseUrl;
		this.prefix = prefix;
		this.hostPort = host + ":" + port;
		this.catalog = catalog;
		InetAddress address = InetAddress.getByName(host);
		if (!address.isLoopbackAddress())
			throw new IllegalArgumentException("the stand-in backend only listens on the loopback address, not " + host);
		server = HttpServer.create(new InetSocketAddress(address, port), 0);
		executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
			private int n;

			public synchronized Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stand-in-backend-" + (++n));
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Backend.this.handle(exchange);
			}
		});
		server.start();
	}

	/**
	 * Starts the stand-in at baseUrl (for example "http://127.0.0.1:8124/api": host, port and path
	 * prefix), or returns the one already running there.
	 */
	public static synchronized Backend start(String baseUrl) {
		URI uri = URI.create(baseUrl);
		String host = uri.getHost() == null ? "127.0.0.1" : uri.getHost();
		if ("localhost".equalsIgnoreCase(host))
			host = "127.0.0.1";
		int port = uri.getPort() < 0 ? 80 : uri.getPort();
		String prefix = uri.getPath() == null ? "" : uri.getPath();
		while (prefix.endsWith("/"))
			prefix = prefix.substring(0, prefix.length() - 1);
		String key = host + ":" + port;
		Backend running = RUNNING.get(key);
		if (running != null && running.server == null && System.getProperty(RUNNING_PROPERTY + key) == null) {
			RUNNING.remove(key);
			running = null;
		}
		if (running != null) {
			if (running.prefix.equals(prefix))
				return running;
			throw new IllegalStateException("a stand-in backend already runs on " + key + " with prefix " + running.prefix);
		}
		String cleanUrl = uri.getScheme() + "://" + (uri.getHost() == null ? host : uri.getHost()) + ":" + port + prefix;
		try {
			Catalog catalog = new Catalog(loadData());
			Backend backend;
			synchronized (System.getProperties()) {
				String elsewhere = System.getProperty(RUNNING_PROPERTY + key);
				if (elsewhere != null) {
					if (!elsewhere.equals(prefix))
						throw new IllegalStateException("a stand-in backend already runs on " + key + " with prefix " + elsewhere);
					backend = new Backend(cleanUrl, key, prefix, catalog);
				} else {
					backend = new Backend(cleanUrl, host, port, prefix, catalog);
					System.setProperty(RUNNING_PROPERTY + key, prefix);
					System.clearProperty(UPGRADED_PROPERTY + key);
					System.clearProperty(WITHOUT_PROPERTY + key);
				}
			}
			RUNNING.put(key, backend);
			return backend;
		} catch (IOException e) {
			throw new UncheckedIOException("cannot start the stand-in backend on " + key + " (port in use?)", e);
		}
	}

	/**
	 * Stops the server. On a handle that start() gave for a server that another class loader of
	 * this JVM runs (a second Robolectric sandbox), it only forgets the handle.
	 */
	public void stop() {
		synchronized (Backend.class) {
			if (RUNNING.get(hostPort) == this)
				RUNNING.remove(hostPort);
		}
		if (server == null)
			return;
		server.stop(0);
		executor.shutdownNow();
		synchronized (System.getProperties()) {
			System.clearProperty(RUNNING_PROPERTY + hostPort);
			System.clearProperty(UPGRADED_PROPERTY + hostPort);
			System.clearProperty(WITHOUT_PROPERTY + hostPort);
		}
	}

	/**
	 * Test hook: the info pages are answered without the given keys, each named "page.key" (for
	 * example "imprint.latitude"), until stop() or a call with none.
	 */
	public void withoutInfo(String... pageKeys) {
		System.setProperty(WITHOUT_PROPERTY + hostPort, String.join(",", pageKeys));
	}

	/**
	 * The test-only way to give a user of the data file the paid ("upgraded") status of the
	 * alternative tax; the sign-in answers it from then on, until stop() or resetUpgrades().
	 */
	public void upgrade(String username) {
		if (catalog.user(username) == null)
			throw new IllegalArgumentException("no such user in the data file: " + username);
		synchronized (System.getProperties()) {
			Set<String> users = upgradedUsers();
			users.add(username);
			System.setProperty(UPGRADED_PROPERTY + hostPort, String.join(",", users));
		}
	}

	/**
	 * The test-only way to mark a vehicle of the data file sold, or for sale again; searches,
	 * digests, lists and details answer by it from then on, until stop().
	 */
	public void setSold(String id, boolean sold) {
		catalog.vehicle(id).put("sold", sold);
	}

	/** Takes the upgraded status back from every user. */
	public void resetUpgrades() {
		System.clearProperty(UPGRADED_PROPERTY + hostPort);
	}

	private Set<String> upgradedUsers() {
		return new LinkedHashSet<String>(Catalog.commaList(System.getProperty(UPGRADED_PROPERTY + hostPort)));
	}

	private boolean isUpgraded(String username) {
		return upgradedUsers().contains(username);
	}

	// =============================================================== data

	static Map<String, Object> loadData() throws IOException {
		byte[] bytes = readResource("data.json");
		if (bytes == null)
			throw new IOException("backend/data.json is neither on the class path nor in stubs/backend");
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) Json.parse(new String(bytes, StandardCharsets.UTF_8));
		return data;
	}

	/** A file of backend/ from the class path, or from stubs/backend when run from the checkout. */
	static byte[] readResource(String name) throws IOException {
		if (name.contains("..") || name.startsWith("/"))
			return null;
		InputStream in = Backend.class.getResourceAsStream("/backend/" + name);
		if (in == null) {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl != null)
				in = cl.getResourceAsStream("backend/" + name);
		}
		if (in == null) {
			File f = new File("stubs/backend/" + name);
			if (f.isFile())
				in = new FileInputStream(f);
		}
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	// =============================================================== HTTP

	private static final class Reply {
		final int status;
		final String contentType;
		final byte[] body;

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Reply json(int status, Object value) {
			return new Reply(status, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			reply = route(exchange.getRequestURI(), parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			reply = Reply.json(500, Catalog.obj("error", "stand-in backend failure: " + e));
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", reply.contentType);
			exchange.getResponseHeaders().set("Cache-Control", "no-store");
			boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
			exchange.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
			if (!head) {
				OutputStream out = exchange.getResponseBody();
				out.write(reply.body);
				out.close();
			}
		} finally {
			exchange.close();
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static Catalog.Query parseQuery(String rawQuery) {
		Catalog.Query q = new Catalog.Query();
		if (rawQuery == null)
			return q;
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			List<String> values = q.values.get(name);
			if (values == null)
				q.values.put(name, values = new ArrayList<String>());
			values.add(value);
		}
		return q;
	}

	private static Reply notFound(String what) {
		return Reply.json(404, Catalog.obj("error", "not found", "path", what));
	}

	/** form: the posted form body, which alone carries the user name and the password. */
	private Reply route(URI uri, Catalog.Query form) throws IOException {
		String path = uri.getRawPath();
		if (!path.startsWith(prefix + "/"))
			return notFound(path);
		String[] raw = path.substring(prefix.length() + 1).split("/", -1);
		String[] p = new String[raw.length];
		for (int i = 0; i < raw.length; i++)
			p[i] = decode(raw[i]);
		Catalog.Query q = parseQuery(uri.getRawQuery());

		if (p.length == 2 && p[0].equals("img"))
			return image(p[1]);
		if (p.length == 2 && p[0].equals("general") && p[1].equals("user_login"))
			return Reply.json(200, login(form.get("username"), form.get("password")));
		if (p.length == 5 && p[0].equals("info") && p[1].equals("all") && catalog.knownType(p[2])) {
			Map<String, Object> info = catalog.infoAnswer(p[4], p[3]);
			for (String key : Catalog.commaList(System.getProperty(WITHOUT_PROPERTY + hostPort)))
				if (info != null && key.startsWith(p[4] + "."))
					info.remove(key.substring(p[4].length() + 1));
			return info == null ? notFound(path) : Reply.json(200, info);
		}
		if (p.length < 5 || !catalog.knownTab(p[1]) || !catalog.knownType(p[2]))
			return notFound(path);
		String tab = p[1];
		String lang = p[3];
		if (p[0].equals("master") && p.length == 5)
			return master(path, tab, lang, p[4], q);
		if (p[0].equals("search") && p.length == 6 && p[4].equals("pdf") && p[5].equals("auto"))
			return pdf(q.get("id"), lang);
		if (p[0].equals("search") && p.length == 5)
			return search(path, tab, lang, p[4], q);
		if (p[0].equals("tax") && p.length == 5)
			return tax(path, lang, p[4], q, form);
		return notFound(path);
	}

	private Reply image(String name) throws IOException {
		if (!name.matches("[a-z0-9_]+\\.png"))
			return notFound(name);
		byte[] png = readResource("img/" + name);
		return png == null ? notFound(name) : new Reply(200, "image/png", png);
	}

	// ---------------------------------------------------------------- /master

	private Reply master(String path, String tab, String lang, String name, Catalog.Query q) {
		if (name.equals("makes"))
			return Reply.json(200, catalog.makesAnswer(tab, lang));
		if (name.equals("models"))
			return Reply.json(200, catalog.modelsAnswer(tab, q.get("make"), lang));
		if (name.equals("radius"))
			return Reply.json(200, catalog.radiusAnswer(q.get("zip"), lang));
		if (name.equals("sortFields"))
			return Reply.json(200, catalog.sortAnswer(lang));
		if (catalog.hasRange(name))
			return Reply.json(200, catalog.rangeAnswer(name, tab, lang));
		if (catalog.hasList(name))
			return Reply.json(200, Catalog.obj("fields", catalog.fields(name, tab, lang)));
		return notFound(path);
	}

	// ---------------------------------------------------------------- /search

	private Reply search(String path, String tab, String lang, String name, Catalog.Query q) {
		if (name.equals("auto")) {
			Map<String, Object> v = catalog.vehicle(q.get("id"));
			if (v == null || Catalog.bool(v, "sold"))
				return Reply.json(200, Catalog.obj("id", ""));
			return Reply.json(200, catalog.vehicleJson(v, lang, baseUrl));
		}
		if (name.equals("list"))
			return Reply.json(200, list(lang, q));
		List<Map<String, Object>> found = catalog.search(q, tab);
		if (name.equals("count"))
			return Reply.json(200, Catalog.obj("count", found.size(), "countFormated", catalog.countFormated(found.size(), lang)));
		if (name.equals("digest")) {
			List<String> ids = Catalog.sortedCopy(catalog.ids(found));
			return Reply.json(200, Catalog.obj("count", found.size(), "countFormated", catalog.countFormated(found.size(), lang), "digest",
					Catalog.digest(ids), "ids", new ArrayList<Object>(ids)));
		}
		if (name.equals("auto_select")) {
			Double offset = Catalog.parseNumber(q.get("offset"));
			if (offset == null || offset < 0 || offset >= found.size())
				return Reply.json(200, Catalog.obj("id", ""));
			Map<String, Object> answer = catalog.vehicleJson(found.get(offset.intValue()), lang, baseUrl);
			answer.put("offset", offset.intValue());
			answer.put("count", found.size());
			return Reply.json(200, answer);
		}
		if (name.equals("autos"))
			return Reply.json(200, page(found, Catalog.page(q.get("page")), catalog.pageSize(), lang));
		return notFound(path);
	}

	/** Page page of the result; page 1 of an empty result has no "autos" at all. */
	private Map<String, Object> page(List<Map<String, Object>> found, int page, int size, String lang) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("count", found.size());
		answer.put("countFormated", catalog.countFormated(found.size(), lang));
		answer.put("page", page);
		answer.put("pageCount", (found.size() + size - 1) / size);
		if (found.isEmpty() && page == 1)
			return answer;
		List<Object> autos = new ArrayList<Object>();
		for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++)
			autos.add(catalog.vehicleJson(found.get(i), lang, baseUrl));
		answer.put("autos", autos);
		return answer;
	}

	/**
	 * The vehicles whose ids are given (sold and unknown ones left out), in the order given or
	 * sorted by sort_field; page_size of them (10 when empty), or the page given.
	 */
	private Map<String, Object> list(String lang, Catalog.Query q) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (String id : Catalog.requestedIds(q)) {
			Map<String, Object> v = catalog.vehicle(id);
			if (v != null && !Catalog.bool(v, "sold"))
				found.add(v);
		}
		if (!q.get("sort_field").isEmpty())
			catalog.sort(found, q.get("sort_field"), q.get("sort_order"));
		Double size = Catalog.parseNumber(q.get("page_size"));
		int pageSize = size == null || size < 1 ? catalog.pageSize() : size.intValue();
		if (q.has("page"))
			return page(found, Catalog.page(q.get("page")), pageSize, lang);
		Map<String, Object> answer = page(found, 1, pageSize, lang);
		if (!answer.containsKey("autos"))
			answer.put("autos", new ArrayList<Object>());
		return answer;
	}

	private Reply pdf(String id, String lang) {
		Map<String, Object> v = catalog.vehicle(id);
		if (v == null || Catalog.bool(v, "sold"))
			return Reply.json(404, Catalog.obj("id", ""));
		return new Reply(200, "application/pdf", catalog.pdf(catalog.vehicleJson(v, lang, baseUrl)));
	}

	// ---------------------------------------------------------------- /tax and sign-in

	private Map<String, Object> login(String username, String password) {
		String error = catalog.checkLogin(username, password);
		if (!Catalog.LOGIN_OK.equals(error))
			return Catalog.obj("error", error, "alternativeStatus", "");
		return Catalog.obj("error", error, "alternativeStatus", isUpgraded(username) ? "upgraded" : "not_upgraded", "username", username,
				"name", Catalog.str(catalog.user(username), "name"));
	}

	private Reply tax(String path, String lang, String name, Catalog.Query q, Catalog.Query form) {
		if (name.equals("normal_details"))
			return Reply.json(200, catalog.taxAnswer(catalog.vehicle(q.get("id")), q.get("kw"), null, lang));
		if (name.equals("manual_list"))
			return Reply.json(200, catalog.manualListAnswer(catalog.vehicle(q.get("id")), lang));
		if (name.equals("manual")) {
			Map<String, Object> ref = catalog.referenceModel(q.get("selected_id"));
			Map<String, Object> v = catalog.vehicle(q.get("auto_id"));
			if (ref == null && v != null && !Catalog.bool(v, "sold"))
				return Reply.json(200, catalog.taxAnswer(v, "", Catalog.obj(), lang));
			return Reply.json(200, catalog.taxAnswer(v, "", ref, lang));
		}
		if (name.equals("alternative_steps") || name.equals("alternative")) {
			String username = form.get("username");
			String error = catalog.checkLogin(username, form.get("password"));
			if (!Catalog.LOGIN_OK.equals(error))
				return Reply.json(200, Catalog.obj("error", error));
			if (!isUpgraded(username))
				return Reply.json(200, Catalog.obj("error", Catalog.ALTERNATIVE_NOT_UPGRADED));
			Map<String, Object> v = catalog.vehicle(q.get("id"));
			if (name.equals("alternative_steps"))
				return Reply.json(200, catalog.alternativeStepsAnswer(v, lang));
			return Reply.json(200, catalog.alternativeAnswer(v, q, lang));
		}
		return notFound(path);
	}
}
