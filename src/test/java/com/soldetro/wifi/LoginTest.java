/*
 * Robolectric tests of logging in when Wi-Fi connects. Each test runs a Portal for one network on
 * local ports 80 and 443, stores an id and password, fakes the Wi-Fi connection, sends the
 * broadcast and judges the result by the toast it ends in, or by there being none. Connected means
 * the portal accepted the login or had already let the phone through; a correction request or no
 * toast means it refused. Logins run in line, and broadcasts are spaced by waitInterval, since one
 * sent sooner starts no login.
 */
package com.soldetro.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.HashMap;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Set by startPortal and stopped after each test; it stays null in a test that starts none.
	 */
	private Portal portal;

	/** Puts the phone on the given Wi-Fi network, connected. */
	static NetworkInfo connectWifi(String ssid) {
		Application application = RuntimeEnvironment.getApplication();
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		// The SSID goes into WifiManager's connection info and a connected Wi-Fi NetworkInfo into
		// ConnectivityManager, so both services report the same network.
		shadowOf(wifiInfo).setSSID(ssid);
		shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		// Detailed and plain state are both CONNECTED, type Wi-Fi, subtype 0, available.
		NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo);
		return networkInfo;
	}

	@Before
	public void runLoginsInLine() {
		// The login then ends before the broadcast returns; the toast waits on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopPortal() {
		if (portal != null) {
			portal.stop();
		}
	}

	private void startPortal(String network) throws Exception {
		portal = new Portal(network);
		portal.start();
	}

	private void save(String id, String passwordKey, String password) {
		// Writes the id and only the password key that the test's network uses; commit makes it
		// visible to the next login at once.
		HomeTest.preferences().edit().putString(Home.PREFERENCE_ID, id).putString(passwordKey, password).commit();
	}

	/** Waits out the receiver's interval, which counts in real time across tests. */
	static void waitInterval() throws InterruptedException {
		// broadcast() sleeps this first, so two broadcasts in one test, or the last of one test
		// and the first of the next, are at least two seconds apart.
		Thread.sleep(2000);
	}

	/** Sends a broadcast and returns the toast that it ends in, or null. */
	private String send(Intent intent) {
		// Cleared first so an earlier toast can't be taken for this one; null then means this
		// broadcast showed none.
		ShadowToast.reset();
		application.sendBroadcast(intent);
		// Delivers the toast that the in-line login posted to the main looper.
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	private static Intent stateChange(String ssid) {
		// connectWifi both updates the fake services and supplies the extra.
		return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connectWifi(ssid));
	}

	/** Sends the Wi-Fi broadcast on the given network, the interval since the last one apart. */
	private String broadcast(String ssid) throws InterruptedException {
		waitInterval();
		return send(stateChange(ssid));
	}

	@Test
	public void wifiMMULogsInOrAsksForThePassword() throws Exception {
		startPortal("WiFi@MMU");
		save("1101", Home.PREFERENCE_WIFIMMU_PASSWORD, "wrong");
		// On this network the portal answers a wrong password with its login page again, which
		// ends in the correction toast.
		assertEquals("Please correct password for WiFi@MMU", broadcast("WiFi@MMU"));
		save("1101", Home.PREFERENCE_WIFIMMU_PASSWORD, "wifi-secret");
		assertEquals("Connected to WiFi@MMU", broadcast("WiFi@MMU"));
	}

	@Test
	public void mmuLogsIn() throws Exception {
		startPortal("MMU");
		save("1101", Home.PREFERENCE_MMU_PASSWORD, "wrong");
		// On MMU the portal answers a wrong password with 401, which shows no toast.
		assertNull(broadcast("MMU"));
		save("1101", Home.PREFERENCE_MMU_PASSWORD, "mmu-secret");
		assertEquals("Connected to MMU", broadcast("MMU"));
	}

	@Test
	public void onceOnlineTheLoginSaysConnected() throws Exception {
		startPortal("MMU");
		save("1101", Home.PREFERENCE_MMU_PASSWORD, "mmu-secret");
		broadcast("MMU");
		// A wrong password would fail at the portal, so this toast shows that none was met.
		save("1101", Home.PREFERENCE_MMU_PASSWORD, "wrong");
		// After the first login the portal's port 80 answers redirect to the requested site
		// itself, not to the login page.
		assertEquals("Connected to MMU", broadcast("MMU"));
	}

	@Test
	public void burstsSupplicantAndOtherNetworksStartNoLogin() throws Exception {
		startPortal("WiFi@MMU");
		save("1101", Home.PREFERENCE_WIFIMMU_PASSWORD, "wifi-secret");
		assertEquals("Connected to WiFi@MMU", broadcast("WiFi@MMU"));
		// Online now, so any login that starts ends in a toast.
		assertNull(send(stateChange("WiFi@MMU")));
		waitInterval();
		// A supplicant broadcast starts no login even when it reports a connection.
		assertNull(send(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true)));
		// A network other than the portal's starts none either.
		assertNull(broadcast("Home"));
	}

	@Test
	public void homeLogsInByItself() throws Exception {
		startPortal("WiFi@MMU");
		save("1101", Home.PREFERENCE_WIFIMMU_PASSWORD, "wifi-secret");
		// No broadcast is sent: launching the activity with Wi-Fi already connected is what starts
		// the login, and launch idles the main looper so its toast is there.
		connectWifi("WiFi@MMU");
		waitInterval();
		HomeTest.launch();
		assertEquals("Connected to WiFi@MMU", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableServersEndInFailureValues() {
		// No Portal runs in this test, so each call's connection fails and its catch block gives
		// null, -1 and null.
		assertNull(Network.getRedirectLocation("http://www.google.com"));
		assertEquals(-1, Network.postRequestResponseCode("https://wifi.mmu.edu.my/login.html", new HashMap<String, String>(), null));
		assertNull(Network.scrapeMiddlewareToken("https://tmwifi.tm.com.my/captive_portal/"));
	}
}
