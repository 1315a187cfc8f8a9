/*
 * Runs a captive-portal login off the main thread. doInBackground probes well-known sites for a
 * redirect; when the redirect points at one of two portal hosts, it posts the credentials in the
 * form that the current SSID's portal expects. The redirect location is kept in referer and reused
 * as the Referer header, so wifiMMUHeaderProperties relies on checkForRedirect having run on the
 * same pass. onPostExecute shows any returned message as a toast on the main thread.
 */
package com.soldetro.wifi;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LoginTask extends AsyncTask<String, Void, String>{
	private String id, password, ssid, referer;
	private Context context;

	public LoginTask(String ssid, String id, String password, Context context) {
		this.ssid = ssid;
		this.id = id;
		this.password = password;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		int attempt = 0;

		// Up to 20 probes. Only "no redirect" sleeps 1 s and retries, so the wait is about 20 s
		// plus request time. Any redirect ends the loop on that same pass.
		while(attempt < 20) {
			String redirectLocation = checkForRedirect();
			referer = redirectLocation;

			if (redirectLocation != null) {
				// A redirect to any other host is taken to mean the device is already online.
				if (isLoginPageUrl(redirectLocation)) {
					switch (ssid) {
						case "MMU":
							int loginMMUResponseCode = loginMMU();
							// Only 200 returns a message here. A 301 or -1 from loginMMU breaks
							// out of the switch and returns null without retrying.
							if (loginMMUResponseCode == 200) {
								return "Connected to MMU";
							}
							break;
						case "WiFi@MMU":
							int loginWifiMMUResponseCode = loginWifiMMU(redirectLocation);
							// 302 means the portal accepted the login and redirected; 200 means it
							// showed the form again, which is read as a wrong password.
							if (loginWifiMMUResponseCode == 302) {
								return "Connected to WiFi@MMU";
							} else if (loginWifiMMUResponseCode == 200) {
								return "Please correct password for WiFi@MMU";
							}
							break;
					}

					// An SSID matching neither case also ends here with no message.
					return null;
				} else {
					// Connected to the Internet
					return "Connected to " + ssid;
				}
			} else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			attempt++;
		}
		
		// Twenty probes without any redirect give null, so no toast is shown.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null && !result.isEmpty()) {
			Toast.makeText(context, result, Toast.LENGTH_LONG).show();
		}
	}

	private int loginMMU() {
		HashMap<String, String> postFormData = new HashMap<>();

		// POST to https://wifi.mmu.edu.my/login.html with following params and values
		postFormData.put("buttonClicked", "4");
		postFormData.put("err_flag", "0");
		postFormData.put("err_msg", "");
		postFormData.put("info_flag", "0");
		postFormData.put("info_msg", "");
		postFormData.put("redirect_url", "");
		postFormData.put("network_name", "Guest Network");
		postFormData.put("username", id);
		postFormData.put("password", password);

		int responseCode =  Network.postRequestResponseCode("https://wifi.mmu.edu.my/login.html", postFormData, null);
		// Any code other than 301 or 200 becomes -1.
		if (responseCode != 301 && responseCode != 200) {
			responseCode = -1;
		}

		return responseCode;
	}

	private int loginWifiMMU(String url) {
		// The token scraped from the portal page goes both into the form and into the Cookie
		// header. Without a token, no POST is sent and -1 is returned.
		String scrapedMiddlewareToken = Network.scrapeMiddlewareToken(url);

		if (scrapedMiddlewareToken != null) {
			HashMap<String, String> postFormData = new HashMap<>();

			// POST to https://tmwifi.tm.com.my/captive_portal/login with following params and values
			postFormData.put("csrfmiddlewaretoken", scrapedMiddlewareToken);
			postFormData.put("login_result", "");
			postFormData.put("id_type", "local");
			postFormData.put("auto_login_enabled", "no");
			postFormData.put("enable_auto_login", "no");
			postFormData.put("terms_and_conds", "on");
			// Only this portal gets the id with a ".mmu" suffix.
			postFormData.put("uname", id + ".mmu");
			postFormData.put("pword", password);

			HashMap<String, String> headerProperties = wifiMMUHeaderProperties(scrapedMiddlewareToken);

			int responseCode = Network.postRequestResponseCode("https://tmwifi.tm.com.my/captive_portal/login", postFormData, headerProperties);

			// Every other code falls through to -1.
			if (responseCode == 302) {
				return responseCode;
			} else if (responseCode == 200) {
				return responseCode;
			}
		}

		return -1;
	}

	private HashMap<String, String> wifiMMUHeaderProperties(String scrapedMiddlewareToken) {
		HashMap<String, String> headerProperties = new HashMap<>();

		// Send the login page as referer property in request
		headerProperties.put("Referer", referer);

		// The scraped middleware token is sent as the csrftoken cookie, together with the session id
		headerProperties.put("Cookie", "csrftoken=" + scrapedMiddlewareToken + "; sessionid=" + Network.getSessionId());

		return headerProperties;
	}

	private String checkForRedirect() {
		List<String> checkUrls = new ArrayList<>(Arrays.asList("http://www.google.com", "http://www.yahoo.com", "http://www.youtube.com"));

		// Sites are tried in order and the first non-null redirect wins, so a later site is probed
		// only when the earlier ones gave none.
		for(String url: checkUrls) {
			String redirectLocation = Network.getRedirectLocation(url);

			if (redirectLocation != null) {
				return redirectLocation;
			}
		}

		return null;
	}

	private boolean isLoginPageUrl(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		// Lower-cased so that hosts differing only in case still match the domain literals.
		host = host.toLowerCase(Locale.US);
		return isHostInDomain(host, "wifi.mmu.edu.my") || isHostInDomain(host, "tmwifi.tm.com.my");
	}

	private static boolean isHostInDomain(String host, String domain) {
		// A leading dot is required for subdomains: host "a.b.c" matches domain "b.c", while
		// "ab.c" does not.
		return host.equals(domain) || host.endsWith("." + domain);
	}
}
