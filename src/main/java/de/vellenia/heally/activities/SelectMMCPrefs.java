/*
 * Shows a preference screen built from the mmcdatapreference XML resource, and exposes two public
 * key-name strings as constants.
 */
package de.vellenia.heally.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.vellenia.heally.R;

public class SelectMMCPrefs extends PreferenceActivity {
    public final static String mmc_study_dir = "mmc_study_dir";
    public final static String mmc_use_publicdir = "mmc_use_publicdir";

    @Override protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        addPreferencesFromResource(R.xml.mmcdatapreference);
    }
}
