/*
 * Shows the preference screen whose XML resource id is TextPreferences.PREFERENCES, loaded once
 * when the activity is created.
 */
package jp.velvaro.mdbooks.viewer.preference;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Text settings screen, built from TextPreferences.PREFERENCES.
 */
public class TextPreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(TextPreferences.PREFERENCES);
    }
}
