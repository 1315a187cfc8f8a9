/*
 * Reacts to Wi-Fi state broadcasts. When the connected SSID is "MMU" or "WiFi@MMU", it starts a
 * LoginTask with the stored id and the password kept for that SSID. Home also calls performLogin
 * with an empty Intent, which is why it falls back to ConnectivityManager for network info. A
 * static timestamp allows at most one login start every 2 seconds across all callers in the
 * process.
 */
package com.soldetro.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

public class WifiReceiver extends BroadcastReceiver {

	/**
	 * Static, so it outlives the short-lived receiver instances and is shared with calls made from
	 * Home.
	 */
	private static long lastConnectionTime = 0L;
	private static final long MIN_CONNECTION_INTERVAL = 2000L;   // 2 seconds

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

			performLogin(context, intent);

		} else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

			boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);

		}
	}

	public static void performLogin(Context context, Intent intent) {
		// Network state broadcasts carry NetworkInfo under this extra; Home's empty Intent does
		// not.
		NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

		if (networkInfo == null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}

		if (networkInfo.isConnected()) {
			String ssid = getNetworkSSID(context);


			if (ssid.equals("MMU") || ssid.equals("WiFi@MMU")) {
				long currentConnectionTime = System.currentTimeMillis();

				// A negative or future timestamp, for example after the clock moves back, is reset
				// to 0 so the interval check passes.
				if (lastConnectionTime < 0) {
					lastConnectionTime = 0;
				} else if (lastConnectionTime >= currentConnectionTime) {
					lastConnectionTime = 0;
				}

				// For example, a call at 10000 ms after one at 9000 ms gives 1000, which is under
				// 2000 and is skipped. A call at 11000 ms runs and becomes the new mark.
				if ((currentConnectionTime - lastConnectionTime) >= MIN_CONNECTION_INTERVAL) {
					lastConnectionTime = currentConnectionTime;

					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

					String id = sharedPreferences.getString(Home.PREFERENCE_ID, "");
					// "MMU" reads the mmu_password key; "WiFi@MMU" reads the wifimmu_password key.
					String password = sharedPreferences.getString(ssid.equals("MMU") ? Home.PREFERENCE_MMU_PASSWORD : Home.PREFERENCE_WIFIMMU_PASSWORD, "");

					LoginTask loginTask = new LoginTask(ssid, id, password, context);
					// The task runs in the background, and this method returns without waiting for
					// the result.
					loginTask.execute();
				}
			}
		}
	}

	private static String getNetworkSSID(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		return removeQuotesInSSIDForJellybean(wifiInfo.getSSID());
	}

	private static String removeQuotesInSSIDForJellybean(String rawSSID){
		String SSID = rawSSID;

		// From this API level getSSID may wrap the name in double quotes. They are stripped only
		// when both ends are quotes, so the comparisons with the bare names in performLogin can
		// match.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if(SSID.startsWith("\"") && SSID.endsWith("\"")){
				SSID = SSID.substring(1, SSID.length() - 1);
			}
		}

		return SSID;
	}
}
