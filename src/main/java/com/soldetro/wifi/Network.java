/*
 * Makes the app's HTTP requests over connections that never follow redirects and give up after
 * five seconds, turning every failure into null or -1 instead of an exception. getRedirectLocation
 * reports where a 3xx answer points. scrapeMiddlewareToken fetches a login page, keeps its
 * sessionid cookie in shared static state and pulls the form token out of the HTML.
 * postRequestResponseCode sends a url-encoded form and returns the status. The POST sets only
 * Content-Type and the given headers, so a caller that needs the session must read getSessionId
 * after scraping and pass the cookie in headerProperties.
 */
package com.soldetro.wifi;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain HTTP calls for LoginTask. Redirects are never followed, so that a captive portal shows
 * itself through the Location of its redirect.
 */
public class Network {

	/**
	 * Takes the value attribute that follows name="csrfmiddlewaretoken" inside the same tag, e.g.
	 * name="csrfmiddlewaretoken" value="ab12" gives ab12; a value written before the name is not
	 * matched.
	 */
	private static final Pattern MIDDLEWARE_TOKEN = Pattern.compile("name=[\"']csrfmiddlewaretoken[\"'][^>]*value=[\"']([^\"']*)");
	/**
	 * Anchored at the start, so from "sessionid=ab; Path=/" it takes ab, while a csrftoken cookie
	 * is ignored.
	 */
	private static final Pattern SESSION_ID = Pattern.compile("^sessionid=([^;]*)");

	/**
	 * Written only by scrapeMiddlewareToken; it keeps the last match across calls and stays
	 * unchanged when a response sets no sessionid cookie.
	 */
	private static String sessionId;

	public static String getRedirectLocation(String url) {
		try {
			HttpURLConnection connection = open(url);
			int responseCode = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			connection.disconnect();
			// Only codes 300 to 399 count, so a 200 that carries a Location header still gives
			// null.
			return responseCode >= 300 && responseCode < 400 ? location : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static int postRequestResponseCode(String url, Map<String, String> formData, Map<String, String> headerProperties) {
		try {
			StringBuilder body = new StringBuilder();
			// Joins the pairs as a=1&b=2 in the map's iteration order; an empty map sends an empty
			// body.
			for (Map.Entry<String, String> field : formData.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
			}

			HttpURLConnection connection = open(url);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (headerProperties != null) {
				for (Map.Entry<String, String> header : headerProperties.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			// Opening the output stream sends the request head, so every request property must be
			// set above.
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(body.toString().getBytes("UTF-8"));
			outputStream.close();

			// Any status is returned as it is, 4xx included; -1 comes only from an exception such
			// as a timeout or a refused connection.
			int responseCode = connection.getResponseCode();
			connection.disconnect();
			return responseCode;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Reads the token of the portal's login form, keeping the session cookie that the page sets,
	 * because the token is only accepted within that session.
	 */
	public static String scrapeMiddlewareToken(String url) {
		try {
			HttpURLConnection connection = open(url);
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// Header names are case-insensitive
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					for (String cookie : header.getValue()) {
						Matcher matcher = SESSION_ID.matcher(cookie);
						if (matcher.find()) {
							// With several sessionid cookies the last one wins.
							sessionId = matcher.group(1);
						}
					}
				}
			}

			// The \A delimiter makes the whole body a single token; getInputStream throws on an
			// error status, which ends in null.
			Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			String page = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
			connection.disconnect();

			Matcher matcher = MIDDLEWARE_TOKEN.matcher(page);
			// Null when the page has no token, even though sessionId may already have been updated
			// above.
			return matcher.find() ? matcher.group(1) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getSessionId() {
		return sessionId;
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Keeps the portal's redirect visible to getRedirectLocation instead of following it.
		connection.setInstanceFollowRedirects(false);
		// Five seconds to connect and five per read, so an unreachable host yields a failure value
		// instead of hanging.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		return connection;
	}
}
