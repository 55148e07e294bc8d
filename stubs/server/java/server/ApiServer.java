// Replacement of the app's web API server (a stand-in): HTTP on a loopback port, form parsing, routing, JSON replies.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {
	/** A refusal: the reply becomes {"status":"error","message":...}. */
	static final class Refused extends RuntimeException {
		Refused(String message) {
			super(message);
		}
	}

	/** One request: its path after the base (and its decoded segments) and its query and form fields together. */
	static final class Req {
		final String path;
		final String[] seg;
		final Map<String, String> fields;

		Req(String[] seg, Map<String, String> fields) {
			this.seg = seg;
			this.path = String.join("/", seg);
			this.fields = fields;
		}

		String get(String name) {
			String v = fields.get(name);
			return v == null ? "" : v;
		}

		boolean flag(String name) {
			String v = get(name).trim();
			return v.equals("1") || v.equalsIgnoreCase("true");
		}
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final Data data = new Data();
	private final AccountApi accounts = new AccountApi(data);
	private final DealApi deals = new DealApi(data, accounts);

	private ApiServer(int port) throws IOException {
		Path file = Paths.get(System.getProperty("loocl.server.locations", "stubs/server/locations.csv"));
		if (Files.exists(file))
			data.loadLocations(file);
		else
			System.err.println("no locations file at " + file.toAbsolutePath());
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public static ApiServer start(int port) throws IOException {
		return new ApiServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** For tests in the same JVM: the JSON text of what the server recorded (see Data.records). */
	public String records(String name) {
		synchronized (data) {
			return Json.write(data.records(name));
		}
	}

	public static void main(String[] args) throws IOException {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("listening on " + server.port());
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		Object reply;
		try {
			Map<String, String> fields = new HashMap<>();
			parse(ex.getRequestURI().getRawQuery(), fields);
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
			String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
			if (path.startsWith("index.php"))
				path = path.substring("index.php".length()).replaceAll("^/+", "");
			String[] seg = path.split("/");
			for (int i = 0; i < seg.length; i++)
				seg[i] = URLDecoder.decode(seg[i], StandardCharsets.UTF_8);
			Req req = new Req(seg, fields);
			synchronized (data) {
				reply = route(req);
			}
			if (reply == null) {
				code = 404;
				reply = error("Unknown request: " + req.path);
			}
		} catch (Refused r) {
			reply = error(r.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			reply = error("The server could not handle this request.");
		}
		byte[] body = Json.write(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void parse(String text, Map<String, String> into) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private Object route(Req r) {
		String[] seg = r.seg;
		if (r.path.endsWith("directions/json") || r.path.equals("directions"))
			return Directions.route(r, data);
		switch (r.path) {
		case "user/login": return accounts.login(r);
		case "user/logout": return accounts.logout(r);
		case "user/register": return accounts.register(r);
		case "user/verify_email": return accounts.verifyEmail(r);
		case "user/verify_facebook": return accounts.verifyFacebook(r);
		case "user/forgot_password": return accounts.forgotPassword(r);
		case "user/update_credentials": return accounts.updateCredentials(r);
		case "user/update_profile": return accounts.updateProfile(r);
		case "seller/upgrade": return accounts.upgrade(r);
		case "session/create": return accounts.sessionCreate(r);
		case "session/update": return accounts.sessionUpdate(r);
		case "locations": return accounts.locations(r);
		case "user/ping": return deals.nearby(r, true);
		case "deals": return deals.add(r);
		case "deals/list": return deals.list(r);
		case "deals/nearby": return deals.nearby(r, false);
		case "deals/redeem": return deals.redeem(r);
		case "favourites": return deals.addFavourite(r);
		case "favourites/delete": return deals.deleteFavourite(r);
		case "favourites/deals": return deals.favouriteDeals(r);
		default:
		}
		if (seg.length == 2 && seg[0].equals("analytics"))
			return accounts.analytics(r, seg[1]);
		if (seg.length == 2 && seg[0].equals("images"))
			return deals.image(r, seg[1]);
		if (seg.length == 3 && seg[0].equals("sellers") && seg[2].equals("image_storefront"))
			return deals.storefront(r, seg[1]);
		if (seg[0].equals("deals") && (seg.length == 2 || seg.length == 3)) {
			String action = seg.length == 2 ? "" : seg[2];
			return deals.dealAction(r, seg[1], action);
		}
		return null;
	}

	static Map<String, Object> ok() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", "ok");
		return m;
	}

	static Map<String, Object> error(String message) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status", "error");
		m.put("message", message);
		return m;
	}
}
