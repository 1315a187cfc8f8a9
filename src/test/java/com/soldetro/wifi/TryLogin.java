/*
 * Runs one login by hand: starts a Portal for the network named by the network property, types the
 * id and password properties into the activity, saves them and prints each toast. Unlike
 * LoginTest, async tasks run on one background thread, so the test must wait for it before the
 * login's toast can appear.
 */
package com.soldetro.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import portal.Portal;

/** The start: logs in on the portal stand-in as a user would, and prints each toast (see README). */
@RunWith(RobolectricTestRunner.class)
public class TryLogin {

	@Test
	public void login() throws Exception {
		// Defaults to WiFi@MMU; any value but MMU fills the WiFi@MMU password field below.
		String network = System.getProperty("network", "WiFi@MMU");
		Portal portal = new Portal(network);
		portal.start();
		ExecutorService background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(background);
		try {
			// Connected before launch, as in LoginTest.homeLogsInByItself.
			LoginTest.connectWifi(network);
			Activity home = HomeTest.launch();
			((EditText) home.findViewById(R.id.id_field)).setText(System.getProperty("id"));
			((EditText) home.findViewById(network.equals("MMU") ? R.id.mmu_password_field : R.id.wifi_mmu_password_field))
					.setText(System.getProperty("password"));
			shadowOf(home).clickMenuItem(R.id.action_save);
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

			background.shutdown();
			// Waits up to a minute for queued tasks to finish; idling the main looper then
			// delivers their toasts.
			background.awaitTermination(1, TimeUnit.MINUTES);
			ShadowLooper.idleMainLooper();
			// Prints again only when some toast followed the first one printed above.
			if (ShadowToast.shownToastCount() > 1) {
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
		} finally {
			// Frees ports 80 and 443 even when the run throws.
			portal.stop();
		}
	}
}
