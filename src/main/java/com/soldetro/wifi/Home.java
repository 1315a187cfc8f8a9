/*
 * Shows a form for a user id and two passwords, restores it from default shared preferences on
 * start, and writes it back when the save menu action is chosen. Both start-up and save then call
 * WifiReceiver.performLogin with an empty Intent. That makes the receiver look up the current
 * Wi-Fi state itself and read the stored values, not the fields. So saving has to finish before
 * that call.
 */
package com.soldetro.wifi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Home extends AppCompatActivity {

	private EditText idField;
	private EditText mmuPasswordField;
	private EditText wifiMMUPasswordField;

	/**
	 * Keys shared with WifiReceiver, which reads the same default preferences; renaming one here
	 * breaks the lookup there.
	 */
	protected static final String PREFERENCE_ID = "id";
	protected static final String PREFERENCE_MMU_PASSWORD = "mmu_password";
	protected static final String PREFERENCE_WIFIMMU_PASSWORD = "wifimmu_password";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        idField = (EditText) findViewById(R.id.id_field);
        mmuPasswordField = (EditText) findViewById(R.id.mmu_password_field);
        wifiMMUPasswordField = (EditText) findViewById(R.id.wifi_mmu_password_field);

		// The fields must be bound first, since loadLoginInformation writes the stored values into
		// them.
		boolean loginInformationFilled = loadLoginInformation();
		if (loginInformationFilled) {
			// An empty Intent carries no network info extra, so performLogin falls back to asking
			// ConnectivityManager for the Wi-Fi state.
			WifiReceiver.performLogin(getApplicationContext(), new Intent());
		}

		TextView footerText = (TextView) findViewById(R.id.footer_text);
		footerText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no installed app handles the app-specific URI, startActivity throws and the
				// catch opens the same group through its web address instead.
				try {
					Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/SampleGroup"));
					startActivity(fbIntent);
				} catch (Exception e) {
					Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/groups/SampleGroup/"));
					startActivity(webIntent);
				}
			}
		});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()){
			case R.id.action_save:
				hideKeyboard();
				// Saved before performLogin, which reads the stored values rather than the
				// on-screen fields.
				saveLoginInformation();
				Toast.makeText(getApplicationContext(), "Login information saved", Toast.LENGTH_LONG).show();
				WifiReceiver.performLogin(getApplicationContext(), new Intent());
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
    }

	private void saveLoginInformation() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putString(PREFERENCE_ID, idField.getText().toString());
		editor.putString(PREFERENCE_MMU_PASSWORD, mmuPasswordField.getText().toString());
		editor.putString(PREFERENCE_WIFIMMU_PASSWORD, wifiMMUPasswordField.getText().toString());

		// commit writes synchronously, so the values are stored before the login call that follows
		// reads them.
		editor.commit();
	}

	private boolean loadLoginInformation() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String id = sharedPreferences.getString(PREFERENCE_ID, "");
		String mmuPassword = sharedPreferences.getString(PREFERENCE_MMU_PASSWORD, "");
		String wifiMMUPassword = sharedPreferences.getString(PREFERENCE_WIFIMMU_PASSWORD, "");


		idField.setText(id);
		mmuPasswordField.setText(mmuPassword);
		wifiMMUPasswordField.setText(wifiMMUPassword);

		// True when an id exists and at least one password does. For example, an id plus only the
		// second password gives true, even though a login on the other SSID would then send an
		// empty password.
		return !id.isEmpty() && (!mmuPassword.isEmpty() || !wifiMMUPassword.isEmpty());
	}

	private void hideKeyboard() {
		View view = getCurrentFocus();
		// With no focused view there is no window token, and nothing is hidden.
		if (view != null) {
			InputMethodManager inputMethodManager = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
		}
	}
}
