/*
 * Shows the network server settings screen built from an XML preference resource; both error
 * dialogs of the server screen open it.
 */
package de.vellenia.heally.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.vellenia.heally.R;

/**
 * Einstellungen für Heally - Netzwerk Server
 *
 */
public class NetServerPreferences extends PreferenceActivity {
    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.netserverpref);
	}


}
