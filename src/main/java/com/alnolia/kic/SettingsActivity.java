package com.alnolia.kic;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The notification settings, kept in the default preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
