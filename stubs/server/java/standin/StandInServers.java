/*
 * start() binds HTTP and HTTPS servers on ports 80 and 443 to one Dispatcher. Its handler reads
 * the body and strips the port from the Host header. It answers /standin/ping and /standin/reset
 * itself, sends graph.facebook.com to GraphStandIn, *.s3.amazonaws.com to S3StandIn and every
 * other host to GameServer. Exceptions become JSON replies: 400 for IllegalArgumentException and
 * 500 for anything else. reset() and a failed bind both reach the running dispatcher over plain
 * HTTP through control(), so a copy of this class in another class loader works with the one that
 * serves.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, which cannot be had here: the game server
 * (Urls.base_url, host localhost), the Facebook Graph host (graph.facebook.com) and the S3 bucket
 * host (telralin-challenges.s3.amazonaws.com). One dispatcher listens on 127.0.0.1:80 (HTTP) and
 * 127.0.0.1:443 (HTTPS; TLS from Conscrypt with the key in stubs/tls/server.p12) and routes each
 * request by its Host header. The run's settings point those names at this machine:
 * -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/tls/trust.p12.
 * Data and pictures come from stubs/data/, read relative to the working directory.
 */
public final class StandInServers {

	static final String DATA_DIR = "stubs/data/";
	private static final String CONTROL = "http://127.0.0.1/standin/";
	private static boolean started;

	private StandInServers() {
	}

	/** Starts the stand-ins once per JVM; later calls do nothing. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			HttpHandler dispatcher = new Dispatcher();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls()));
			for (HttpServer server : new HttpServer[] { http, https }) {
				server.createContext("/", dispatcher);
				server.setExecutor(Executors.newCachedThreadPool(runnable -> {
					Thread thread = new Thread(runnable, "standin");
					thread.setDaemon(true);
					return thread;
				}));
				server.start();
			}
		} catch (BindException e) {
			// Robolectric may load this class again in another sandbox; the first copy serves.
			if (!"standin".equals(control("ping"))) {
				throw new IllegalStateException("127.0.0.1:80/443 are taken", e);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		started = true;
	}

	/** Forgets what the app sent: users, friends, devices, scores, challenges and uploads. */
	public static void reset() {
		if (!"reset".equals(control("reset"))) {
			throw new IllegalStateException("the stand-in servers are not running");
		}
	}

	private static SSLContext tls() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/tls/server.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	/** Asks the running dispatcher (whichever class loader started it) for /standin/<what>. */
	private static String control(String what) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(CONTROL + what).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try (InputStream in = connection.getInputStream()) {
				return new String(readAll(in), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** A file under stubs/data/, or null when there is none. */
	static byte[] dataFile(String name) throws IOException {
		Path path = Paths.get(DATA_DIR, name);
		return Files.isRegularFile(path) ? Files.readAllBytes(path) : null;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** A response: status, content type and body (an empty body is sent without one). */
	static final class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Reply json(int code, Object value) {
			return new Reply(code, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static final class Dispatcher implements HttpHandler {
		private final GraphStandIn graph;
		private final S3StandIn s3 = new S3StandIn();
		private final GameServer game;

		Dispatcher() throws IOException {
			Map<String, Object> data = Json.obj(Json.parse(new String(dataFile("standin-data.json"), StandardCharsets.UTF_8)));
			graph = new GraphStandIn(data);
			game = new GameServer(data, s3);
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			Reply reply;
			try {
				byte[] body = readAll(exchange.getRequestBody());
				String hostHeader = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
				String host = hostHeader.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
				String path = exchange.getRequestURI().getPath();
				String method = exchange.getRequestMethod();
				// One lock covers all three handlers, so requests are answered one at a time even
				// though each executor has many threads.
				synchronized (this) {
					if (path.equals("/standin/ping")) {
						reply = new Reply(200, "text/plain", "standin".getBytes(StandardCharsets.UTF_8));
					} else if (path.equals("/standin/reset")) {
						game.reset();
						s3.reset();
						reply = new Reply(200, "text/plain", "reset".getBytes(StandardCharsets.UTF_8));
					} else if (host.equals("graph.facebook.com")) {
						reply = graph.handle(path, query(exchange.getRequestURI().getRawQuery()));
					} else if (host.endsWith(".s3.amazonaws.com")) {
						String bucket = host.substring(0, host.length() - ".s3.amazonaws.com".length());
						reply = s3.handle(method, bucket, path, exchange.getRequestHeaders().getFirst("Content-Type"), body);
					} else {
						String base = (exchange instanceof HttpsExchange ? "https://" : "http://") + hostHeader + "/";
						reply = game.handle(path, body, base);
					}
				}
			} catch (IllegalArgumentException e) {
				reply = Reply.json(400, Json.map("message", "error", "details", String.valueOf(e.getMessage())));
			} catch (Exception e) {
				e.printStackTrace();
				reply = Reply.json(500, Json.map("message", "error", "details", String.valueOf(e)));
			}
			if (reply.type != null) {
				exchange.getResponseHeaders().set("Content-Type", reply.type);
			}
			exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
			exchange.getResponseBody().write(reply.body);
			exchange.close();
		}

		private static Map<String, String> query(String rawQuery) throws IOException {
			Map<String, String> query = new HashMap<String, String>();
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					int eq = pair.indexOf('=');
					String key = eq < 0 ? pair : pair.substring(0, eq);
					query.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			return query;
		}
	}
}
