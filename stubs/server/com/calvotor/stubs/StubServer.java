/*
 * Stand-in for the game maker's servers, which cannot be reached here: the download host, the
 * statistics host, the metrics host, the identity host and the page hosts. stubs/hosts points
 * their names at this machine; it answers on port 80 (HTTP) and 443 (HTTPS, with the
 * certificate that the build makes), prints one line a request and keeps those lines.
 */
package com.calvotor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	/** The files that GET /crazytaxi/NAME serves. */
	public static final File DOWNLOADS = new File("target/stub-server/crazytaxi");
	private static final List<String> requests = new ArrayList<String>();
	private static final AtomicLong ids = new AtomicLong(1000);
	private static HttpServer[] servers;
	/** While set, GET /crazytaxi/NAME answers the whole file whatever Range asks, as some servers do. */
	public static volatile boolean ignoreRange;

	public static synchronized void start() throws Exception {
		if (servers != null)
			return;
		DOWNLOADS.mkdirs();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		servers = new HttpServer[] { http, https };
		for (HttpServer server : servers) {
			server.createContext("/", StubServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	/** Stops answering, as an unreachable host would. */
	public static synchronized void stop() {
		for (HttpServer server : servers)
			server.stop(0);
		servers = null;
	}

	/** Waits up to 30 s for a request line that holds fragment, and returns it (null if none came). */
	public static String await(String fragment) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			synchronized (requests) {
				for (String line : requests)
					if (line.contains(fragment))
						return line;
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		byte[] answer = new byte[0];
		String seen = "";
		if (method.equals("GET") && path.startsWith("/crazytaxi/")) {
			File file = new File(DOWNLOADS, path.substring("/crazytaxi/".length()));
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (file.isFile()) {
				byte[] all = Files.readAllBytes(file.toPath());
				answer = Arrays.copyOfRange(all, Math.min(from, all.length), all.length);
				status = from > 0 ? 206 : 200;
			} else
				status = 404;
			seen = "from " + from;
		} else if (method.equals("POST") && path.equals("/cy_root/interface.html")) {
			seen = decode(new String(Base64.getDecoder().decode(formValue(body, "content")), StandardCharsets.UTF_8));
			answer = String.valueOf(ids.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
		} else if (method.equals("POST") && path.equals("/mtrs")) {
			byte[] zipped = Base64.getDecoder().decode(formValue(body, "l"));
			seen = new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8);
		} else if (method.equals("POST") && path.equals("/i2")) {
			seen = decode(body);
			answer = ("{\"mid\":\"" + ids.incrementAndGet() + "\"}").getBytes(StandardCharsets.UTF_8);
		} else if (method.equals("GET") && path.matches("/layer/default/en/(success|error)")) {
			answer = ("{\"message\":\"Login " + path.substring(path.lastIndexOf('/') + 1) + "\"}").getBytes(StandardCharsets.UTF_8);
		} else
			status = 404;
		String line = "server: " + (exchange instanceof HttpsExchange ? "https " : "http ") + method + " " + exchange.getRequestURI() + " " + status + " " + seen;
		System.out.println(line);
		synchronized (requests) {
			requests.add(line);
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private static String formValue(String form, String name) {
		for (String pair : form.split("&"))
			if (pair.startsWith(name + "="))
				return decode(pair.substring(name.length() + 1));
		return "";
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
