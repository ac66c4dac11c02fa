package de.vellenia.heally.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.vellenia.heally.R;

/**
 * Einstellungen für Heally - Webservice
 *
 */
public class WebServicePreferences extends PreferenceActivity {
    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity, hence the suppression.
     */
    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keys defined in webservicepref, such as wspref_url, are read by WebserviceActivity.
		addPreferencesFromResource(R.xml.webservicepref);
	}


}
