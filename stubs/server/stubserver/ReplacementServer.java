package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's backend servers (a replacement, not the real service): one HTTP server on
 * 127.0.0.1 (default port 80, -Dstub.httpPort) answering the REST API, static images, web pages and the
 * update file, and a Moquette MQTT broker beside it (default 1883, -Dstub.mqttPort) through which chat
 * messages are pushed to the topics user/&lt;id&gt;. The state (Backend) is seeded from
 * stubs/server/seed.json (-Dstub.seed) and kept in memory while it runs. Tests act as the other side of
 * a chat through sendText/sendImage/sendVoice/sendAction and check the state through the accessors.
 */
public class ReplacementServer {
	static final Charset UTF8 = StandardCharsets.UTF_8;
	private static ReplacementServer shared;

	private final int httpPort = Integer.getInteger("stub.httpPort", 80);
	private final int mqttPort = Integer.getInteger("stub.mqttPort", 1883);
	private final String staticBase = System.getProperty("stub.staticBase", "http://static.hm-service.example:" + httpPort);
	private HttpServer http;
	private Server broker;
	private Backend backend;

	public static ReplacementServer start() {
		ReplacementServer s = new ReplacementServer();
		try {
			s.reset();
			Properties p = new Properties();
			p.setProperty("host", "127.0.0.1");
			p.setProperty("port", String.valueOf(s.mqttPort));
			p.setProperty("websocket_port", "disabled");
			p.setProperty("allow_anonymous", "true");
			p.setProperty("persistence_enabled", "false");
			p.setProperty("telemetry_enabled", "false");
			s.broker = new Server();
			s.broker.startServer(new MemoryConfig(p));
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), s.httpPort), 0);
			s.http.createContext("/", s::handle);
			s.http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver-http");
				t.setDaemon(true);
				return t;
			}));
			s.http.start();
		} catch (IOException e) {
			s.stop();
			throw new IllegalStateException("replacement server could not start", e);
		}
		return s;
	}

	/**
	 * One server per JVM for tests. A server that another Robolectric sandbox (another class loader)
	 * started on the same port is stopped first, through its owner thread.
	 */
	public static synchronized ReplacementServer shared() {
		if (shared == null) {
			// The static field cannot see a server started under another class loader, so the
			// owner thread's name, which is keyed by port, is how that server is found;
			// interrupting the thread makes it stop its server before this one binds the same
			// ports.
			String name = "stubserver-owner-" + Integer.getInteger("stub.httpPort", 80);
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (name.equals(t.getName())) {
					t.interrupt();
					try {
						t.join(10000);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			final ReplacementServer s = start();
			Thread owner = new Thread(() -> {
				try {
					// Sleeps until a later shared() call interrupts it, which then stops this
					// server.
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {
					s.stop();
				}
			}, name);
			owner.setDaemon(true);
			owner.start();
			shared = s;
		}
		return shared;
	}

	public void stop() {
		if (http != null) http.stop(0);
		if (broker != null) broker.stopServer();
		http = null;
		broker = null;
	}

	/** Drops all state and tokens and reloads the seed. */
	public synchronized void reset() {
		File f = new File(System.getProperty("stub.seed", "stubs/server/seed.json"));
		try (Reader in = new InputStreamReader(Files.newInputStream(f.toPath()), UTF8)) {
			JsonObject seed = JsonParser.parseReader(in).getAsJsonObject();
			backend = new Backend(seed, staticBase, this::publish);
			images(seed, backend.files);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + f.getAbsolutePath(), e);
		}
	}

	public int httpPort() {
		return httpPort;
	}

	public int mqttPort() {
		return mqttPort;
	}

	public static void main(String[] args) throws InterruptedException {
		ReplacementServer s = start();
		System.out.println("stubserver: HTTP on 127.0.0.1:" + s.httpPort + ", MQTT on 127.0.0.1:" + s.mqttPort + " (Ctrl-C stops)");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- the other side of a chat

	public synchronized JsonObject sendText(long groupId, String text) {
		JsonObject m = message(groupId, 1);
		m.addProperty("contentText", text);
		return backend.post(m);
	}

	public synchronized JsonObject sendImage(long groupId, byte[] image) {
		JsonObject m = message(groupId, 3);
		// Advances the backend's counter, so each sent image gets its own path.
		String path = "/message/" + (++backend.seq) + ".jpg";
		backend.files.put(path, new Object[] {"image/jpeg", image});
		m.addProperty("contentImageThumbUrl", staticBase + path);
		m.addProperty("contentImageUrl", staticBase + path);
		return backend.post(m);
	}

	public synchronized JsonObject sendVoice(long groupId, byte[] amr, int seconds) {
		JsonObject m = message(groupId, 4);
		backend.voices.put(++backend.seq, amr);
		m.addProperty("messageVoiceId", backend.seq);
		m.addProperty("messageVoiceLength", seconds);
		return backend.post(m);
	}

	/** Staff sign-in (2) or sign-out (4) for a task; the task takes that status. */
	public synchronized JsonObject sendAction(long groupId, int action, double lat, double lng, long targetId) {
		JsonObject m = message(groupId, 2);
		JsonObject task = backend.task(String.valueOf(targetId));
		if (task != null && (action == 2 || action == 4)) backend.setTaskStatus(task, action);
		m.addProperty("action", action);
		m.addProperty("latitude", lat);
		m.addProperty("longitude", lng);
		m.addProperty("actionTargetId", targetId);
		return backend.post(m);
	}

	private JsonObject message(long groupId, int type) {
		JsonObject m = new JsonObject();
		m.addProperty("messageType", type);
		m.addProperty("fromUserId", backend.otherSide(groupId));
		m.addProperty("toGroupId", groupId);
		return m;
	}

	// ---------------------------------------------------------------- state for tests

	public synchronized JsonObject user(String username) {
		return backend.userByName(username);
	}

	/** A User JSON with a new valid token, as rest/user/login answers it. */
	public synchronized JsonObject login(String username) {
		return backend.userView(backend.userByName(username));
	}

	/** The campaigns rest/campaign/all answers, in order (live: a test may remove some; reset restores them). */
	public synchronized JsonArray campaigns() {
		return backend.seed.getAsJsonArray("campaigns");
	}

	public synchronized double balance(long userId) {
		return backend.balance(userId);
	}

	/** The stored staff member (live: a test may change it, e.g. move it to another category). */
	public synchronized JsonObject staff(String id) {
		return backend.staffOf(id);
	}

	public synchronized JsonObject order(long id) {
		return backend.orderView(backend.orders.get(id));
	}

	/** Newest first, as the app gets them. */
	public synchronized List<JsonObject> orders(long customerId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject o : backend.orders.values()) if (Backend.l(o, "customerId") == customerId) list.add(0, backend.orderView(o));
		return list;
	}

	public synchronized List<JsonObject> tasks(long orderId) {
		return backend.tasksOf(orderId);
	}

	public synchronized List<JsonObject> reviews(String staffId) {
		return backend.reviews(staffId);
	}

	public synchronized List<JsonObject> contacts(long userId) {
		return backend.contactsOf(userId);
	}

	public synchronized List<JsonObject> messages(long groupId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject m : backend.messages) if (Backend.l(m, "toGroupId") == groupId) list.add(m);
		return list;
	}

	public synchronized long serviceGroupId(long userId) {
		return backend.serviceGroupId(userId);
	}

	public synchronized long orderGroupId(long orderId) {
		return Backend.l(backend.orders.get(orderId), "groupId");
	}

	public synchronized List<JsonObject> payments(long userId) {
		return backend.payments(userId);
	}

	public synchronized List<JsonObject> feedback() {
		return backend.feedback;
	}

	public synchronized byte[] file(String path) {
		Object[] f = backend.files.get(path);
		return f == null ? null : (byte[]) f[1];
	}

	/** Makes the update file offer the given versionCode (the seed's 1 offers no update). */
	public synchronized void setUpdateVersion(int version) {
		JsonObject u = JsonParser.parseString(new String(file("/web/pkg/android/userupdate.json"), UTF8)).getAsJsonObject();
		u.addProperty("version", version);
		backend.files.put("/web/pkg/android/userupdate.json", new Object[] {"application/json", u.toString().getBytes(UTF8)});
	}

	// ---------------------------------------------------------------- HTTP and MQTT plumbing

	private void publish(long userId, String json) {
		broker.internalPublish(MqttMessageBuilders.publish().topicName("user/" + userId).retained(false)
				.qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(json.getBytes(UTF8))).build(), "stubserver");
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			// "//rest/x" arrives as a URI with authority "rest"
			URI uri = ex.getRequestURI();
			String path = (uri.getAuthority() != null ? "/" + uri.getAuthority() : "") + uri.getPath();
			Backend.Req r = new Backend.Req();
			r.method = ex.getRequestMethod();
			// Collapses repeated slashes and trims the ends, so "//rest/user/login/" becomes
			// "rest/user/login".
			r.path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
			r.token = ex.getRequestHeaders().getFirst("token");
			if (uri.getRawQuery() != null) {
				for (String kv : uri.getRawQuery().split("&")) {
					int eq = kv.indexOf('=');
					// Pairs without '=' or with an empty name are dropped; values are URL-decoded
					// but names are not.
					if (eq > 0) r.q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
				}
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("multipart/")) {
				multipart(r, ct, body);
			} else if (body.length > 0) {
				JsonElement json = JsonParser.parseString(new String(body, UTF8));
				if (!json.isJsonObject()) throw new Backend.Fail(400, "请求格式不正确");
				r.json = json.getAsJsonObject();
			}
			Object res;
			synchronized (this) {
				// A stored file answers a GET before the API is asked, so a file path shadows any
				// route of the same name.
				Object[] file = "GET".equals(r.method) ? backend.files.get("/" + r.path) : null;
				res = file != null ? file : backend.handle(r);
			}
			if (res instanceof Object[]) {
				type = (String) ((Object[]) res)[0];
				out = (byte[]) ((Object[]) res)[1];
			} else {
				out = res.toString().getBytes(UTF8);
			}
		} catch (Backend.Fail f) {
			status = f.status;
			out = description(f.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Malformed JSON or numbers give 400; any other runtime failure gives 500 with a
			// generic description.
			status = e instanceof com.google.gson.JsonParseException || e instanceof NumberFormatException ? 400 : 500;
			out = description(status == 400 ? "请求格式不正确" : "服务器内部错误");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		// A length of -1 tells HttpServer that no body follows.
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		if (out.length > 0) ex.getResponseBody().write(out);
		ex.close();
	}

	private static byte[] description(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("description", text);
		return o.toString().getBytes(UTF8);
	}

	/** Takes the part named "filename" (the only one the app sends) into r.file and r.fileType. */
	static void multipart(Backend.Req r, String ct, byte[] body) {
		// For "multipart/form-data; boundary=abc" this yields "abc", with or without quotes around
		// it.
		String boundary = ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] delim = ("--" + boundary).getBytes(UTF8), gap = "\r\n\r\n".getBytes(UTF8);
		int pos = indexOf(body, delim, 0);
		// Stops at the closing delimiter "--abc--", whose next byte is '-'.
		while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
			int headEnd = indexOf(body, gap, pos), next = indexOf(body, delim, headEnd);
			if (headEnd < 0 || next < 0) break;
			String head = new String(body, pos + delim.length, headEnd - pos - delim.length, UTF8);
			if (head.contains("name=\"filename\"")) {
				// Skips the 4-byte blank line after the part headers and drops the 2-byte CRLF
				// before the next delimiter.
				r.file = Arrays.copyOfRange(body, headEnd + 4, next - 2);
				Matcher m = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
				r.fileType = m.find() ? m.group(1).trim() : null;
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** A small PNG for every image path the seed names (icons, portraits, banners). */
	private static void images(JsonElement e, Map<String, Object[]> files) throws IOException {
		if (e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) images(x.getValue(), files);
		else if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) images(x, files);
		else if (e.isJsonPrimitive() && e.getAsString().startsWith("/") && e.getAsString().endsWith(".png")) {
			BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
			// The hue comes from the path's hash, so the same path always gets the same solid
			// color.
			int rgb = Color.HSBtoRGB((e.getAsString().hashCode() & 255) / 255f, 0.5f, 0.9f);
			for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) img.setRGB(x, y, rgb);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			files.put(e.getAsString(), new Object[] {"image/png", png.toByteArray()});
		}
	}
}
