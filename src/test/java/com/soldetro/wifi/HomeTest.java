/*
 * Robolectric tests of the launcher activity: its fields show what the default shared preferences
 * hold, Save writes them back with a toast, and the footer opens an app link or, when that can't
 * start, a web page. The static helpers launch, preferences and text are also used by LoginTest
 * and TryLogin, so changing them changes those tests too. Robolectric gives each test fresh
 * preferences, and each launch builds a new activity that reads them again.
 */
package com.soldetro.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** Starts the activity that the manifest gives for the launcher intent, as the phone does. */
	static Activity launch() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Resolving the launcher intent instead of naming a class tests whichever activity the
		// manifest marks as launcher.
		Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		// asSubclass fails at once if the component is not an Activity.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the activity is fully on
		// screen when returned.
		Activity home = Robolectric.buildActivity(activity, intent).setup().get();
		// Runs work the activity posted to the main looper during setup, such as the toast of a
		// login it started, before the caller checks it.
		ShadowLooper.idleMainLooper();
		return home;
	}

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String text(Activity activity, int id) {
		// Works for the EditText fields as well, since EditText extends TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsStoredLoginFooterAndSave() throws Exception {
		Activity empty = launch();
		// Nothing is stored yet, so the id field starts empty.
		assertEquals("", text(empty, R.id.id_field));

		// commit writes synchronously, so the next launch already sees both values.
		preferences().edit().putString(Home.PREFERENCE_ID, "1001").putString(Home.PREFERENCE_MMU_PASSWORD, "mmu-secret").commit();
		Activity home = launch();
		assertEquals("1001", text(home, R.id.id_field));
		assertEquals("mmu-secret", text(home, R.id.mmu_password_field));
		// No WiFi@MMU password was stored, so this field must stay empty.
		assertEquals("", text(home, R.id.wifi_mmu_password_field));
		// isShown is true only when the view and all its ancestors are visible.
		assertTrue(home.findViewById(R.id.footer_text).isShown());
		TextView save = (TextView) home.findViewById(R.id.action_save);
		assertTrue(save.isShown());
		assertEquals("Save", save.getText().toString());
	}

	@Test
	public void saveStoresTheFields() throws Exception {
		Activity home = launch();
		((EditText) home.findViewById(R.id.id_field)).setText("1001");
		((EditText) home.findViewById(R.id.mmu_password_field)).setText("mmu-secret");
		((EditText) home.findViewById(R.id.wifi_mmu_password_field)).setText("wifi-secret");
		home.findViewById(R.id.action_save).performClick();

		assertEquals("1001", preferences().getString(Home.PREFERENCE_ID, null));
		assertEquals("mmu-secret", preferences().getString(Home.PREFERENCE_MMU_PASSWORD, null));
		assertEquals("wifi-secret", preferences().getString(Home.PREFERENCE_WIFIMMU_PASSWORD, null));
		// The exact text is checked, so rewording the toast breaks this test.
		assertEquals("Login information saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void footerOpensTheGroupAppElseTheWebPage() throws Exception {
		Activity home = launch();
		home.findViewById(R.id.footer_text).performClick();
		// With activity checks off Robolectric records any started intent, so this shows the app
		// link is tried first.
		assertEquals(Uri.parse("fb://group/SampleGroup"), shadowOf(home).getNextStartedActivity().getData());

		Uri web = Uri.parse("http://www.facebook.com/groups/SampleGroup/");
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
		// With checks on, starting an intent that nothing resolves throws
		// ActivityNotFoundException; only the web intent was made resolvable, so the app link
		// fails and the recorded intent must be the web fallback.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		home.findViewById(R.id.footer_text).performClick();
		assertEquals(web, shadowOf(home).getNextStartedActivity().getData());
	}
}
