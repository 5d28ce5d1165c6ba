/*
 * Stand-in for the taxi-driver app's server (used by the tests and for manual runs; not the real backend).
 * A small HTTP server on localhost: /demo-admin/json.php (dispatched by the "tag" parameter),
 * /demo-admin/webservices/<name>.php, /demo-admin/uploads/<file> (files it stores) and a Google-Directions-shaped
 * /maps/api/directions/json. It reads parameters from the query string and from url-encoded or multipart bodies,
 * and leaves the answers to Store.
 *
 * Tests: StandInServer s = StandInServer.start(8765); ... s.store() ...; s.reset(); s.stop();
 * By hand: java -cp <classes>:stubs/server/data:<class path> standin.StandInServer (port from -Dserver.url).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves HTTP on the loopback address only, on a cached pool of daemon threads, and routes each
 * request by path. The directions path is answered here, uploads/ paths come from the store's file
 * map, and json.php (by its tag parameter) or webservices/<name>.php go to Store.call. Unknown
 * names get 404, and a handler that throws gets 500 with the exception text. Query-string,
 * url-encoded and multipart parameters are merged into one map before routing, and a body pair
 * overrides a query pair of the same name.
 */
public class StandInServer {

	public static final String PREFIX = "/demo-admin";

	private final HttpServer http;
	private final ExecutorService pool;
	private final Store store;

	private StandInServer(int port) throws IOException {
		store = new Store("http://localhost:" + port + PREFIX);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	/** Starts the server on 127.0.0.1:port with the seed loaded. */
	public static StandInServer start(int port) {
		try {
			StandInServer s = new StandInServer(port);
			s.http.start();
			return s;
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the stand-in server on port " + port, e);
		}
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public Store store() {
		return store;
	}

	/** Reloads the seed, dropping every change. */
	public void reset() {
		store.reset();
	}

	/** Runs on the port of -Dserver.url (default http://localhost:8765/demo-admin) until killed. */
	public static void main(String[] args) throws InterruptedException {
		int port = URI.create(System.getProperty("server.url", "http://localhost:8765/demo-admin")).getPort();
		start(port < 0 ? 80 : port);
		System.out.println("stand-in server on http://localhost:" + (port < 0 ? 80 : port) + PREFIX + "/");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
			Map<String, String> params = new LinkedHashMap<>();
			Map<String, Store.Upload> files = new LinkedHashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), false, params);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			type = type == null ? "" : type;
			if (type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
				parseForm(new String(body, StandardCharsets.ISO_8859_1), true, params);
			else if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data"))
				parseMultipart(body, type, params, files);

			if (path.equals("/maps/api/directions/json")) {
				send(ex, 200, "application/json; charset=utf-8", directions(params).toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (path.startsWith(PREFIX + "/uploads/")) {
				String name = path.substring((PREFIX + "/uploads/").length());
				Store.Upload u;
				synchronized (store) {
					u = store.uploads().get(name);
				}
				if (u == null)
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, contentType(name, u), u.data);
				return;
			}
			String name = null;
			if (path.equals(PREFIX + "/json.php"))
				name = params.get("tag");
			else if (path.startsWith(PREFIX + "/webservices/") && path.endsWith(".php"))
				name = path.substring((PREFIX + "/webservices/").length(), path.length() - 4);
			JSONObject answer = name == null ? null : store.call(name, params, files);
			if (answer == null)
				send(ex, 404, "application/json; charset=utf-8",
						Store.o("type", false, "message", "Unknown call " + path + (name == null ? "" : " " + name)).toString().getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException | JSONException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String contentType(String name, Store.Upload u) {
		String t = URLConnection.guessContentTypeFromName(name);
		return t != null ? t : u.contentType != null ? u.contentType : "application/octet-stream";
	}

	/**
	 * Adds the pairs of a query string or url-encoded body. In a body "+" is a space; in a query string it is kept,
	 * because the app writes e-mails there unencoded.
	 */
	static void parseForm(String raw, boolean plusIsSpace, Map<String, String> into) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k, plusIsSpace), decode(v, plusIsSpace));
		}
	}

	/** Percent-decoding; the bytes are read as UTF-8, or as ISO-8859-1 (Apache's default form charset) when not UTF-8. */
	static String decode(String s, boolean plusIsSpace) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+' && plusIsSpace)
				out.write(' ');
			else if (c < 256)
				out.write(c);
			else
				out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
		}
		return text(out.toByteArray(), null);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	private static String text(byte[] b, String charset) {
		if (charset != null && Charset.isSupported(charset))
			return new String(b, Charset.forName(charset));
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	/** multipart/form-data: text parts go to params, parts with a filename to files. */
	static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, Store.Upload> files) {
		String boundary = attribute(contentType, "boundary");
		if (boundary == null)
			return;
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 2;
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
			if (start < 2 || next < 0)
				break;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0 || headerEnd > next)
				break;
			String name = null, fileName = null, type = null;
			for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = line.toLowerCase(Locale.ROOT);
				if (lower.startsWith("content-disposition:")) {
					name = attribute(line, "name");
					fileName = attribute(line, "filename");
				} else if (lower.startsWith("content-type:"))
					type = line.substring(line.indexOf(':') + 1).trim();
			}
			byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
			if (name != null && fileName != null)
				files.put(name, new Store.Upload(fileName, type, data));
			else if (name != null)
				params.put(name, text(data, type == null ? null : attribute(type, "charset")));
			at = next + 2;
		}
	}

	/** The value of name=value or name="value" in a header line. */
	private static String attribute(String header, String name) {
		for (String part : header.split(";")) {
			String p = part.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String v = p.substring(eq + 1).trim();
				return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- Directions

	/**
	 * A Google-Directions-shaped route from origin to destination ("lat,lng"): a straight line cut into points,
	 * three steps with an encoded polyline each. No routing engine: it only has to give the app a line to draw.
	 */
	static JSONObject directions(Map<String, String> p) throws JSONException {
		// Only numeric "lat,lng" (or "lat-lng") origins and destinations are read, and anything
		// else gives INVALID_REQUEST, whereas the Google Directions API also accepts place names
		// and addresses there.
		double[] from = Store.point(p.get("origin")), to = Store.point(p.get("destination"));
		if (from == null || to == null)
			return Store.o("routes", new JSONArray(), "status", "INVALID_REQUEST");
		int points = 12, stepsCount = 3;
		double[][] line = new double[points + 1][];
		for (int i = 0; i <= points; i++)
			line[i] = new double[]{from[0] + (to[0] - from[0]) * i / points, from[1] + (to[1] - from[1]) * i / points};
		// Leg and step distances are the great-circle length split evenly over the steps, not road
		// distances as the Google service reports them.
		double km = Store.km(from, to);
		JSONArray steps = new JSONArray();
		for (int s = 0; s < stepsCount; s++) {
			int a = s * points / stepsCount, b = (s + 1) * points / stepsCount;
			double[][] part = java.util.Arrays.copyOfRange(line, a, b + 1);
			// travel_mode is always DRIVING, and any mode, waypoints, alternatives or key
			// parameter is ignored, whereas the Google service acts on each of them.
			steps.put(Store.o("polyline", Store.o("points", encode(part)), "start_location", latLng(line[a]), "end_location", latLng(line[b]),
					"distance", distance(km / stepsCount), "duration", duration(km / stepsCount), "travel_mode", "DRIVING"));
		}
		JSONObject leg = Store.o("steps", steps, "start_location", latLng(from), "end_location", latLng(to),
				"distance", distance(km), "duration", duration(km));
		JSONObject route = Store.o("legs", new JSONArray().put(leg), "overview_polyline", Store.o("points", encode(line)), "summary", "Stand-in route");
		return Store.o("routes", new JSONArray().put(route), "status", "OK");
	}

	private static JSONObject latLng(double[] p) throws JSONException {
		return Store.o("lat", p[0], "lng", p[1]);
	}

	private static JSONObject distance(double km) throws JSONException {
		return Store.o("text", String.format(Locale.US, "%.1f km", km), "value", Math.round(km * 1000));
	}

	/** At 30 km/h. */
	private static JSONObject duration(double km) throws JSONException {
		long seconds = Math.round(km / 30 * 3600);
		return Store.o("text", Math.max(1, Math.round(seconds / 60.0)) + " mins", "value", seconds);
	}

	/** The standard encoded-polyline algorithm (1e5 precision, zig-zag, 5-bit chunks + 63). */
	static String encode(double[][] points) {
		StringBuilder sb = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			encodeValue(lat - lastLat, sb);
			encodeValue(lng - lastLng, sb);
			lastLat = lat;
			lastLng = lng;
		}
		return sb.toString();
	}

	private static void encodeValue(long v, StringBuilder sb) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}
}
