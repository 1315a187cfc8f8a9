/*
 * Stand-in for what the app meets on a campus network, which can't be reached here: the probe sites
 * (port 80) and the captive portal of one network (port 443), MMU at wifi.mmu.edu.my or WiFi@MMU at
 * tmwifi.tm.com.my. It accepts the accounts listed in stubs/accounts. stubs/hosts points the five
 * hosts at this machine, and stubs/keystore, the JVM's key and trust store, holds its certificate.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class Portal {

	private final Map<String, String> accounts = new HashMap<>();
	/** The form token that each session's login page carries, by session id. */
	private final Map<String, String> tokens = new HashMap<>();
	private final String loginPage;
	private volatile boolean online;
	private final HttpServer http;
	private final HttpsServer https;

	public Portal(String network) throws Exception {
		loginPage = network.equals("MMU") ? "https://wifi.mmu.edu.my/login.html" : "https://tmwifi.tm.com.my/captive_portal/";
		for (String line : Files.readAllLines(Paths.get("stubs/accounts"))) {
			String[] account = line.trim().split("\\s+");
			if (account.length == 3 && account[0].equals(network)) {
				accounts.put(account[1], account[2]);
			}
		}

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", exchange -> {
			// Until a login succeeds every site leads to the portal; then to the site itself.
			exchange.getResponseHeaders().set("Location", online ? "https://" + exchange.getRequestHeaders().getFirst("Host") + "/" : loginPage);
			send(exchange, 302, null);
		});

		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		if (network.equals("MMU")) {
			https.createContext("/login.html", exchange -> {
				Map<String, String> form = form(exchange);
				boolean accepted = accepts(form.get("username"), form.get("password"));
				online |= accepted;
				send(exchange, accepted ? 200 : 401, null);
			});
		} else {
			https.createContext("/captive_portal/", this::wifiMMU);
		}
	}

	private void wifiMMU(HttpExchange exchange) throws IOException {
		if (exchange.getRequestMethod().equals("GET")) {
			String session = UUID.randomUUID().toString().replace("-", "");
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(session, token);
			exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
			exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token + "; Path=/");
			send(exchange, 200, page(token));
			return;
		}

		Map<String, String> form = form(exchange);
		String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
		Map<String, String> cookies = pairs(cookieHeader == null ? "" : cookieHeader, ";\\s*");
		String token = tokens.get(cookies.get("sessionid"));
		if (!exchange.getRequestURI().getPath().equals("/captive_portal/login") || token == null
				|| !token.equals(form.get("csrfmiddlewaretoken")) || !token.equals(cookies.get("csrftoken"))
				|| !loginPage.equals(exchange.getRequestHeaders().getFirst("Referer"))) {
			send(exchange, 403, "CSRF verification failed");
			return;
		}

		String uname = form.getOrDefault("uname", "");
		if (uname.endsWith(".mmu") && accepts(uname.substring(0, uname.length() - 4), form.get("pword"))) {
			online = true;
			exchange.getResponseHeaders().set("Location", "http://www.google.com/");
			send(exchange, 302, null);
		} else {
			send(exchange, 200, page(token));
		}
	}

	private boolean accepts(String id, String password) {
		String known = accounts.get(id);
		return known != null && known.equals(password);
	}

	private static String page(String token) {
		return "<form method=post action=/captive_portal/login><input type=hidden name=\"csrfmiddlewaretoken\" value=\"" + token
				+ "\"><input name=uname><input type=password name=pword></form>";
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		return pairs(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "&");
	}

	/** Reads name=value pairs, as a url-encoded form or a Cookie header holds them. */
	private static Map<String, String> pairs(String text, String separator) throws IOException {
		Map<String, String> pairs = new HashMap<>();
		for (String pair : text.split(separator)) {
			String[] nameValue = pair.split("=", 2);
			pairs.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		return pairs;
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public void start() {
		http.start();
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}
}
